/*
 * Sends one request on a background thread and updates the UI from the outcome. run calls
 * frmMain.sendRequestFor and then branches three ways. On failure it clears params and shows the
 * result in a popup. When the save-request flag is set, it picks a screen or popup by action code.
 * Otherwise it reads the result as a plain string that starts with "0", with a value before "|"
 * and a message after it. Each path ends by queuing a repaint through UiQueue: RepaintAction after
 * a failed send, RepaintListener otherwise.
 */
package Quadelix;

import java.io.ByteArrayInputStream;

import ISIMUI.core.UIManager;
import unnamed.TextItem;
import unnamed.MessageView;
import unnamed.UiQueue;

final class ResponseHandler extends Thread {
	private final frmMain form;
	private final String request;
	private final int action;

	ResponseHandler(frmMain form, String request, int action) {
		this.form = form;
		this.request = request;
		this.action = action;
	}

	public final void run() {
		if (frmMain.sendRequestFor(this.form, this.request, frmMain.getSaveRequest(this.form))) {
			if (frmMain.getSaveRequest(this.form)) {
				// For action 2, the balances gathered from Ab tags during parsing are applied
				// first. Action 2 then also matches the popup branch below.
				if (this.action == 2)
					RecordStoreManager.instance.applyBalances(this.form.params);
				if (this.action == 1) {
					this.form.scr = UIManager.loadScreen("msg.xml", null);
					((MessageView) this.form.scr.findChild("msg")).setText(this.form.result);
					this.form.pop.hide();
					this.form.pop.destroy();
					frmMain.getCurrentScreen(this.form).setTitle("Агенты (" + String.valueOf(RecordStoreManager.instance.getIntValue("Agents")) + ")");

					this.form.scr.show();
				} else if ((this.action == 0) | (this.action == 11) | (this.action == 22) | (this.action == 2)) {
					this.form.pop.hide();
					this.form.pop.destroy();
					this.form.pop = UIManager.showPopup(this.form.result);
					this.form.pop.setAttribute("shortcuts", "fire");
				} else if (this.action == 63) {
					UIManager.loadScreen("repAwards.xml", RecordStoreManager.instance).show();
					this.form.pop.hide();
					this.form.pop.destroy();
				} else if (this.action == 64) {
					UIManager.loadScreen("repCredits.xml", RecordStoreManager.instance).show();
					this.form.pop.hide();
					this.form.pop.destroy();
				} else if (this.action == 88) {
					this.form.pop.hide();
					this.form.pop.destroy();
				} else {
					this.form.scr = UIManager.loadScreen("msg.xml", null);
					((MessageView) this.form.scr.findChild("msg")).setText(this.form.result);
					this.form.pop.hide();
					this.form.pop.destroy();
					this.form.scr.show();
				}
			} else if (this.form.result.startsWith("0")) {
				if (this.action == 0) {
					this.form.scr = UIManager.loadScreen("msg.xml", null);
					((MessageView) this.form.scr.findChild("msg")).setText(this.form.result.substring(this.form.result.indexOf("|") + 1));
					this.form.pop.hide();
					this.form.pop.destroy();
					// The value becomes the manager's balance and is mirrored into the cMail item
					// of the current screen.
					RecordStoreManager.instance.balance = this.form.result.substring(1, this.form.result.indexOf("|"));
					((TextItem) frmMain.getCurrentScreen(this.form).findChild("cMail")).setText(String.valueOf(RecordStoreManager.instance.balance));
					this.form.scr.show();
				}
				if (1 == this.action) {
					this.form.scr = UIManager.loadScreen("msg.xml", null);
					((MessageView) this.form.scr.findChild("msg")).setText(this.form.result.substring(this.form.result.indexOf("|") + 1));
					this.form.pop.hide();
					this.form.pop.destroy();
					this.form.scr.setTitle("Детали");
					this.form.scr.show();
				}
				if (3 == this.action) {
					this.form.scr = UIManager.loadScreen("msg.xml", null);
					((MessageView) this.form.scr.findChild("msg")).setText(this.form.result.substring(this.form.result.indexOf("|") + 1));
					this.form.pop.hide();
					this.form.pop.destroy();
					// Action 3 writes the value into the current agent record and refreshes the
					// Agents list so the new balance is shown.
					RecordStoreManager.instance.current.balance = this.form.result.substring(1, this.form.result.indexOf("|"));
					RecordStoreManager.instance.refreshList("Agents");
					this.form.scr.show();
				}
				if (77 == this.action) {
					this.form.pop.hide();
					this.form.pop.destroy();
					this.form.pop = UIManager.showPopup(this.form.result.substring(this.form.result.indexOf("|") + 1));
					// Setting type to 2 and announcing ttype lets views bound to that field
					// refresh. markAsRead in AgentRecord sets 1 instead.
					RecordStoreManager.instance.current.type = 2;
					RecordStoreManager.instance.current.notifyChanged("ttype");
				}
				if (62 == this.action) {
					try {
						// The previous screen is disposed of before the reply's markup is parsed
						// as UTF-8 into a new one. If parsing fails, the raw result is shown in a
						// popup instead.
						if (this.form.scr != null) {
							this.form.scr.hide();
							this.form.scr.destroy();
						}
						this.form.scr = UIManager.parse(new ByteArrayInputStream(this.form.result.substring(this.form.result.indexOf("|") + 1).getBytes("utf-8")), null);

						this.form.pop.hide();
						this.form.pop.destroy();
						this.form.scr.show();
					} catch (Exception e) {
						e.printStackTrace();
						System.out.print(this.form.result);
						this.form.pop.hide();
						this.form.pop.destroy();
						this.form.pop = UIManager.showPopup(this.form.result);
					}
				}
				if (63 == this.action) {
					try {
						UIManager.parse(new ByteArrayInputStream(this.form.result.substring(this.form.result.indexOf("|") + 1).getBytes("utf-8")), null).show();
						this.form.pop.hide();
						this.form.pop.destroy();
					} catch (Exception e) {
						this.form.pop.hide();
						this.form.pop.destroy();
						this.form.pop = UIManager.showPopup(this.form.result);
					}
				}
				if (9 == this.action) {
					this.form.scr = UIManager.loadScreen("msg.xml", null);
					this.form.scr.getFirstMenu().addChild(new TextItem().setText("Обновить"));
					// The value before "|" becomes the menu action's argument, so "012|text" gives
					// the action update(12).
					this.form.scr.getFirstMenu().setAction("update(" + this.form.result.substring(1, this.form.result.indexOf("|")) + ")");
					((MessageView) this.form.scr.findChild("msg")).setText(this.form.result.substring(this.form.result.indexOf("|") + 1));
					this.form.pop.hide();
					this.form.pop.destroy();
					this.form.scr.show();
				}
			} else {
				// A result that does not start with "0" is shown whole in a popup.
				this.form.pop.hide();
				this.form.pop.destroy();
				this.form.pop = UIManager.showPopup(this.form.result);
				this.form.pop.setAttribute("shortcuts", "fire");
			}
		} else {
			// Balances gathered from Ab tags are discarded when the send fails.
			this.form.params.clear();
			this.form.pop.hide();
			this.form.pop.destroy();
			this.form.pop = UIManager.showPopup(this.form.result);
			this.form.pop.setAttribute("shortcuts", "fire");
			UiQueue.instance.invokeLater(new RepaintAction(this));
			return;
		}
		UiQueue.instance.invokeLater(new RepaintListener(this));
	}
}
