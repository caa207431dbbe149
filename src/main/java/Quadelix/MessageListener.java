/*
 * Receives parse events from a server reply and turns the attributes of each recognised tag into
 * calls on the shared RecordStoreManager or into fields of the owning frmMain. startDocument
 * clears the form's success flag first. A reply is therefore marked successful only if an r tag
 * arrives whose s attribute is "0". That tag's m attribute, when present, becomes the form's
 * result text. Text, end tags and the end of the document are ignored.
 */
package Quadelix;

import java.util.Hashtable;

import unnamed.HtmlHandler;

final class MessageListener implements HtmlHandler {
	private final frmMain form;

	MessageListener(frmMain form) {
		this.form = form;
	}

	public final void startDocument() {
		frmMain.setRequestOk(this.form, false);
	}

	public final void startTag(String tag, Hashtable hashtable) {
		if ("r".equals(tag)) {
			frmMain.setRequestOk(this.form, hashtable.get("s") != null ? "0".equals(hashtable.get("s")) : false);
			this.form.result = hashtable.get("m") != null ? hashtable.get("m").toString() : this.form.result;
		}
		if ("Ag".equals(tag)) {
			// The last argument is true only while the form's AgentID is 0, and At below always
			// passes false. Every attribute read with toString() must be present, or a
			// NullPointerException ends the handler.
			RecordStoreManager.instance.addAgent(hashtable.get("i").toString(), hashtable.get("n").toString(), hashtable.get("b").toString(), this.form.AgentID == 0);
		}
		if ("Ae".equals(tag)) {
			RecordStoreManager.instance.updateAgent(hashtable.get("i").toString(), hashtable.get("n").toString(), hashtable.get("b").toString(), this.form.AgentID == 0);
		}
		if ("At".equals(tag)) {
			RecordStoreManager.instance.updateAgent(hashtable.get("i").toString(), hashtable.get("n").toString(), hashtable.get("b").toString(), false);
		}
		if ("Aa".equals(tag)) {
			RecordStoreManager.instance.addAgentWithType(hashtable.get("i").toString(), hashtable.get("n").toString(), hashtable.get("b").toString(), hashtable.get("s").toString());
		}
		if ("Ab".equals(tag)) {
			// Ab tags only fill the form's params map, from id to balance. ResponseHandler later
			// passes this map to applyBalances for action 2, or clears it when the send fails.
			this.form.params.put(hashtable.get("i"), hashtable.get("b"));
		}
		if ("Ug".equals(tag)) {
			// The t attribute must parse as an integer, or Integer.parseInt throws
			// NumberFormatException.
			RecordStoreManager.instance.addUser(hashtable.get("i").toString(), hashtable.get("n").toString(), hashtable.get("r").toString(), Integer.parseInt(hashtable.get("t").toString()), this.form.AgentID == 0);
		}
		if ("Ue".equals(tag)) {
			RecordStoreManager.instance.updateUser(hashtable.get("i").toString(), hashtable.get("n").toString(), hashtable.get("r").toString(), Integer.parseInt(hashtable.get("t").toString()), this.form.AgentID == 0);
		}
		if ("Tg".equals(tag)) {
			RecordStoreManager.instance.addTerminal(hashtable.get("i").toString(), hashtable.get("n").toString(), Integer.parseInt(hashtable.get("t").toString()), this.form.AgentID == 0);
		}
		if ("Te".equals(tag)) {
			RecordStoreManager.instance.updateTerminal(hashtable.get("i").toString(), hashtable.get("n").toString(), Integer.parseInt(hashtable.get("t").toString()), this.form.AgentID == 0);
		}
		if ("Mr".equals(tag))
			RecordStoreManager.instance.addMessage(hashtable.get("s").toString(), hashtable.get("m").toString());
	}

	public final void endTag(String tag) {
	}

	public final void handleText(String text, boolean whitespace) {
	}

	public final void endDocument() {
	}
}
