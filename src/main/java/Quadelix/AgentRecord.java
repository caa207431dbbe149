/*
 * Holds one agent's id, name and balance and exposes them, plus a role label and the type as text,
 * through string keys in findOverride. Changes are announced through the inherited propagate call.
 */
package Quadelix;

import unnamed.Node;
import unnamed.Linkable;

public final class AgentRecord extends Node {
	int recordId;
	int type;
	public String agentId;
	public String name;
	public String balance = "0";

	protected final Object findOverride(String s) {
		if ("id".equals(s))
			return this.agentId;
		if ("name".equals(s))
			return this.name;
		if ("balance".equals(s))
			return this.balance;
		// The role label is chosen from the balance string: "1" through "6" each map to a fixed
		// label, and any other value gives an empty string.
		if ("role".equals(s)) {
			String t = this.balance;
			if ("1".equals(t))
				return "Главный менеджер"; 
			if ("2".equals(t))
				return "Менеджер"; 
			if ("3".equals(t))
				return "Кассир"; 
			if ("4".equals(t))
				return "Бухгалтер"; 
			if ("5".equals(t))
				return "Оператор"; 
			if ("6".equals(t))
				return "Кассир компании"; 
			return "";
		}
		if ("ttype".equals(s))
			return String.valueOf(this.type);
		return null;
	}

	public final void notifyChanged(String key) {
		super.propagate(key);
	}

	/**
	 * Only key 0 compares, by name. Any other key, or an argument that is not an AgentRecord,
	 * counts as equal and returns 0.
	 */
	public final int compare(Linkable t, int key) {
		if ((t instanceof AgentRecord)) {
			AgentRecord other = (AgentRecord) t;
			switch (key) {
			case 0:
				return this.name.compareTo(other.name);
			}

		}

		return 0;
	}

	final void markAsRead() {
		this.type = 1;
		super.propagate("ttype");
	}
}
