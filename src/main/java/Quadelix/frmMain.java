/*
 * Runs the client as one controller: screens raise named commands, and onMessage dispatches each
 * one by comparing the sender string. A command either swaps screens or fills the shared params
 * table and calls ProcessURL. ProcessURL shows a progress popup and starts a ResponseHandler with
 * a relative URL and a numeric message code. sendRequest posts the params, form-encoded, to
 * baseUrl plus that path, then either reads the reply as text into result or streams it through
 * Tokenizer into the MessageListener. Session data lives in RecordStoreManager.instance, and
 * AgentID decides whether lists come from local stores (0) or from the server. onAdded must run
 * first, because it sets baseUrl.
 */
package Quadelix;

import ISIMUI.core.ISIMMIDlet;
import ISIMUI.core.UIManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import unnamed.Desktop;
import unnamed.DesktopListener;
import unnamed.HtmlHandler;
import unnamed.ChoiceField;
import unnamed.MaskedTextField;
import unnamed.MessageView;
import unnamed.Node;
import unnamed.PopupBox;
import unnamed.Screen;
import unnamed.TextItem;
import unnamed.Tokenizer;
import unnamed.Md5;

/**
 * The class is its own DesktopListener, so initDesktopContent registers it with UIManager and
 * every command raised by a screen arrives in onMessage.
 */
public class frmMain extends ISIMMIDlet implements DesktopListener {

	/**
	 * The primary screen. showMainScreen hides and destroys it before loading a replacement, and
	 * "close" shows it again after the overlay scr is destroyed, so it must be non-null once
	 * onAdded has run.
	 */
	private Screen currentScreen=null;
	/**
	 * Captured as "now" by each repAsk* branch, and used only to seed the calendar below.
	 */
	private Date currentDate; 
	/**
	 * getStartDate and getEndDate read this only when a date field is empty or out of range. A
	 * repAsk* branch must therefore have set it before a report with a date filter is sent, or the
	 * fallback dereferences null.
	 */
	private Calendar calendar;
    /**
     * sendRequest sets this to false before each call and to true only after a plain-text read
     * succeeds. In the parsed path it stays false unless setRequestOk changes it during parsing.
     */
    private boolean requestOk;

    /**
     * Holds the popup shown most recently, such as the progress popup from ProcessURL or a
     * confirmation or notice popup from onMessage.
     */
    public PopupBox pop;
    /**
     * Static and set once in onAdded. Every request URL is this prefix joined to a relative path
     * such as "Agents.php/".
     */
    private static String baseUrl;
    
    /**
     * The secondary screen (forms, detail views, message viewer) shown over currentScreen. Several
     * branches read its child fields by id, so it must hold the matching form when they run.
     */
    public Screen scr;
    /**
     * Pending POST fields. Branches fill the table, and getEncodedParams serializes and then
     * clears it, so fields left from an unsent fill are carried into the next request.
     */
    public Hashtable params=new Hashtable();
    /**
     * After sendRequest this holds either the response text or one of the fixed error messages.
     */
    public String result=null;
    /**
     * Zero means the user works in their own cabinet and lists load from local stores. A non-zero
     * value is the id of an agent entered through "aEE", and then lists are fetched from the
     * server with message code 88.
     */
    public int AgentID=0;
    /**
     * Name of the entered agent, written into the main screen's txtuser field while AgentID is
     * non-zero, and cleared on exit or on a new login.
     */
    private String userName;
    /**
     * Set by each request branch before ProcessURL and exposed through getSaveRequest.
     */
    private boolean saveRequest=false;
    /**
     * Kept as a field so the finally block in sendRequest can close it.
     */
    private InputStreamReader responseReader;
    /**
     * Receives the parse events when sendRequest is asked to parse the response instead of reading
     * it as text.
     */
    private HtmlHandler responseListener=new MessageListener(this);
    
    
    /**
     * Rebuilds the main screen from scratch. The layout file depends on mode (1 selects main.xml,
     * anything else main2.xml). The cMail field shows the cached balance, and while an agent is
     * entered the cnuser box is checked and the agent name is shown.
     */
    private void showMainScreen(){

		// Hiding and then destroying the old screen first keeps only one main screen alive, and it
		// requires currentScreen to be non-null.
		currentScreen.hide();
		currentScreen.destroy();

        currentScreen = UIManager.loadScreen(RecordStoreManager.instance.mode==1?"main.xml":"main2.xml", null);        
        ((TextItem)currentScreen.findChild("cMail")).setText(String.valueOf(RecordStoreManager.instance.balance));
		// The agent indicator is set only for a non-zero AgentID, because a freshly loaded layout
		// starts unchecked.
		if(AgentID!=0){
			currentScreen.findChild("cnuser").setChecked(true);
			((TextItem)currentScreen.findChild("txtuser")).setText(userName);
        }
		currentScreen.show();
		
    }

    /**
     * обработчик комманд ядра)
     */
    public boolean onMessage(Object sender, Object[] params) {

    	// Leaves an entered agent and returns to the own cabinet. Session fields are cleared, the
    	// three cached lists are dropped, and the existing main screen's widgets are updated in
    	// place instead of reloading the layout.
    	if("ExitAgent".equals(sender)){
    		RecordStoreManager.instance.current=null;
    		this.userName=null;
    		AgentID=0;
            RecordStoreManager.instance.balance="?";  
            RecordStoreManager.instance.remove("Agents");
			RecordStoreManager.instance.remove("Users");
			RecordStoreManager.instance.remove("Terminals");
            ((TextItem)currentScreen.findChild("cMail")).setText(RecordStoreManager.instance.balance);
			currentScreen.findChild("cnuser").setChecked(false);
    		return false;
    	}

    	// Loads more agents only when the number passed in params[0] equals the count currently
    	// held in the Agents list. For example, "20" with 20 items held triggers a load, while any
    	// other value is ignored. The binding is then reset to position 0.
    	if("LoadAgents".equals(sender)){

    		// Integer.parseInt throws if params[0] is not numeric text, so the caller must pass a
    		// number.
    		if(Integer.parseInt(params[0].toString())==RecordStoreManager.instance.getIntValue("Agents")) {
				this.loadAgents();
		        RecordStoreManager.instance.reset("Agents", 0);
    		}

    		return false;
    	}

    	// Same count check as LoadAgents, applied to the Terminals list.
    	if("LoadTerminals".equals(sender)){

    		if(Integer.parseInt(params[0].toString())==RecordStoreManager.instance.getIntValue("Terminals")) {
				this.loadTerminals();
		        RecordStoreManager.instance.reset("Terminals", 0);
    		}

    		return false;
    	}
    	
    	// Same count check as LoadAgents, applied to the Users list.
    	if("LoadUsers".equals(sender)){

    		if(Integer.parseInt(params[0].toString())==RecordStoreManager.instance.getIntValue("Users")) {
				this.loadUsers();
		        RecordStoreManager.instance.reset("Users", 0);
    		}

    		return false;
    	}

    	// params[0] is the id of a child on scr and params[1] is the new "visible" value, passed
    	// through as text.
    	if("toggle".equals(sender)){
    		this.scr.findChild(params[0].toString()).setAttribute("visible", params[1].toString());  		
    		return false;
    	}
    	
    	// Opens the agent list. In the own cabinet the list is rebuilt from the local store. For
    	// an entered agent it is only cleared here, since that data comes from the server. The
    	// title shows the item count.
    	if("Agents".equals(sender)){
			RecordStoreManager.instance.remove("Agents");
			if(this.AgentID==0) {
				RecordStoreManager.instance.loadAgents();
				RecordStoreManager.instance.reset("Agents", 0);
			}
            currentScreen = UIManager.loadScreen("Agents.xml", RecordStoreManager.instance);
            currentScreen.setTitle("Агенты ("+String.valueOf(RecordStoreManager.instance.getIntValue("Agents"))+")");
			currentScreen.show();
			
    		return false;
    	}

    	// Refreshes agents from the server. In the own cabinet the DBAgents store is deleted
    	// first, so the reply handled under message code 1 starts from an empty store.
    	if("aR".equals(sender)){
			
			this.params.put("AgentID", String.valueOf(this.AgentID));
			this.params.put("login", RecordStoreManager.instance.login);
			this.params.put("pwd", RecordStoreManager.instance.passwordHash);
			RecordStoreManager.instance.remove("Agents");        
			if(this.AgentID==0)
				RecordStoreManager.deleteStore("DBAgents");
			this.saveRequest=true;
			this.ProcessURL("Agents.php/", 1);

    		return false;
    	}
    	
    	// Stores the chosen record as current and asks for confirmation. The popup's action is
    	// "aEE", which performs the switch.
    	if("aE".equals(sender)){

    		if(params!=null && params[0]!=null) {
	    		RecordStoreManager.instance.current=(AgentRecord)params[0];
					UIManager.showPopup("Войти в кабинет: "+RecordStoreManager.instance.current.name, 208, "aEE",null);
    		}
			
    		return false;
    	}
    	
    	// Enters the agent chosen in "aE". agentId is parsed as an integer, so a non-numeric id
    	// throws. Cached lists are dropped because they belong to the previous cabinet, and the
    	// main screen is rebuilt to show the agent name.
    	if("aEE".equals(sender)){

			this.AgentID=Integer.parseInt(RecordStoreManager.instance.current.agentId);
			this.userName=RecordStoreManager.instance.current.name;
	        RecordStoreManager.instance.balance="?";
			RecordStoreManager.instance.remove("Agents");
			RecordStoreManager.instance.remove("Users");
			RecordStoreManager.instance.remove("Terminals");
			RecordStoreManager.instance.current=null;
			this.showMainScreen();
			
    		return false;
    	}

    	// Requests balances only when at least one agent is loaded, sending the ids from
    	// agentIdList under AgentsID.
    	if("aRB".equals(sender)){

    		if(RecordStoreManager.instance.getIntValue("Agents")>0) {
    			
	    		this.params.put("AgentsID", RecordStoreManager.instance.agentIdList());
	            this.params.put("login", RecordStoreManager.instance.login);
	            this.params.put("pwd", RecordStoreManager.instance.passwordHash);
				this.saveRequest=true;				
				this.ProcessURL("AgentsBalance.php/", 2);    			
    		}
			
    		return false;
    	}

    	// params are [0] last name, [1] first name, [2] address, [3] phone, [4] account kind. Kind
    	// "1" adds manager credentials and kind "2" adds cashier credentials, group and
    	// commission. The login fields are read from scr, which must be the AgentsAdd form opened
    	// by "aNew".
    	if("createAgent".equals(sender)){

    		if(params!=null && params[0]!=null && params[1]!=null && params[2]!=null && params[3]!=null){

	            this.params.put("AgentID", String.valueOf(this.AgentID));
	            this.params.put("login", RecordStoreManager.instance.login);
	            this.params.put("pwd", RecordStoreManager.instance.passwordHash);
	            this.params.put("AFName", params[1]);
	            this.params.put("ALName", params[0]);
	            this.params.put("AAddress", params[2]);
	            this.params.put("APhone", params[3]);
	            // params[4] is converted with toString without a null check, so the form must
	            // always supply it.
	            if("1".equals(params[4].toString())){
		            this.params.put("User", "1");	            
		            // An empty login or password field is sent as an empty string rather than left
		            // out.
		            this.params.put("Ulogin", this.scr.findChild("txtLoginmng").getAttributeValue("text")!=null?this.scr.findChild("txtLoginmng").getAttributeValue("text"):"");
		            this.params.put("Upwd", this.scr.findChild("txtPWDmng").getAttributeValue("text")!=null?this.scr.findChild("txtPWDmng").getAttributeValue("text"):"");
		            this.params.put("UIsJava", this.scr.findChild("chJavaMan").getAttributeValue("selected"));
	            }else if("2".equals(params[4].toString())){
		            this.params.put("User", "2");	            
		            this.params.put("UTType", this.scr.findChild("chGrp").getAttributeValue("value"));	            
		            this.params.put("Ulogin", this.scr.findChild("txtLoginkassir").getAttributeValue("text")!=null?this.scr.findChild("txtLoginkassir").getAttributeValue("text"):"");
		            this.params.put("Upwd", this.scr.findChild("txtPWDkassir").getAttributeValue("text")!=null?this.scr.findChild("txtPWDkassir").getAttributeValue("text"):"");
		            // An empty commission field is sent as "0".
		            this.params.put("UComm", this.scr.findChild("txtComm").getAttributeValue("text")!=null?this.scr.findChild("txtComm").getAttributeValue("text"):"0");
	            }else{
		            this.params.put("User", "0");	            
	            }
	            this.saveRequest=true;
				this.ProcessURL("AgentAdd.php/", 1);    			
    		}
			
    		return false;
    	}

    	// Filters the agent list by the text in params[0] (null when it is absent) and moves the
    	// binding back to the first item.
    	if("filterAgents".equals(sender)){
    		
    		RecordStoreManager.instance.filterAgents(params[0]!=null?params[0].toString():null);
            RecordStoreManager.instance.reset("Agents", 0);
									
    		return false;
    	}
    	
    	// Remembers the record as current so a later "aSave" reply can refer to it, then fetches
    	// its editable fields under message code 62.
    	if("aEdit".equals(sender)){
    		
    		if(params!=null && params[0]!=null) {
		    	RecordStoreManager.instance.current=(AgentRecord)params[0];
				
				this.params.put("AgentID", String.valueOf(this.AgentID));
				this.params.put("login", RecordStoreManager.instance.login);
				this.params.put("pwd", RecordStoreManager.instance.passwordHash);
				this.params.put("agent", RecordStoreManager.instance.current.agentId);							
				this.saveRequest=false;				
				this.ProcessURL("AgentEdit.php/", 62);				
    		}
			
    		return false;
    	}
    	
    	// params must hold key/value pairs: [0] key, [1] value, [2] key, and so on, with the index
    	// advanced by two each step. A blank or null value clears the whole pending table and
    	// sends nothing. For example, ("name","A","phone","") sends no request.
    	if("aSave".equals(sender)){
    		
    		if(params!=null) {
				boolean ok=true;
				int i;
				this.params.put("AgentID", String.valueOf(this.AgentID));
				this.params.put("login", RecordStoreManager.instance.login);
				this.params.put("pwd", RecordStoreManager.instance.passwordHash);
				for(i=0;i<params.length;i++, i++){					
	    			if(params[i+1]==null || params[i+1].toString().trim().length()<=0) {
	    				ok=false;
	    				this.params.clear();
	    				break;
	    			}else{
						this.params.put(params[i], params[i+1]);
	    			}
				}
				if(ok){	
					this.saveRequest=true;				
					this.ProcessURL("AgentSave.php/", 62);	
				}
				
    		}
			
    		return false;
    	}
    	
    	if("aNew".equals(sender)){

			this.scr=UIManager.loadScreen("AgentsAdd.xml", null);
			this.scr.show();     	
    		return false;
    	}
    	
    	// Fetches details for the record in params[0] without changing current.
    	if("aDetail".equals(sender)){
    		if(params!=null && params[0]!=null) {
			
				this.params.put("AgentID", String.valueOf(this.AgentID));
				this.params.put("login", RecordStoreManager.instance.login);
				this.params.put("pwd", RecordStoreManager.instance.passwordHash);
				this.params.put("agent", ((AgentRecord)params[0]).agentId);							
				this.saveRequest=false;				
				this.ProcessURL("AgentDetail.php/", 62);	    	
    		}
    		return false;
    	}

    	// Opens the balance form for the chosen agent. params[1] "1" selects a top-up (action 1,
    	// type from chAtype), and any other value selects a withdrawal (action 0, type from
    	// chMtype). Each menu action lists amount, action, comment and type in the order
    	// editBalance reads them.
    	if("showBln".equals(sender)){
    		
    		if(params!=null && params[0]!=null) {
	    		RecordStoreManager.instance.current=(AgentRecord)params[0];
				this.scr=UIManager.loadScreen("balance.xml", RecordStoreManager.instance.current);
				if("1".equals(params[1].toString())){
					this.scr.setTitle("Пополнение");    			
					this.scr.getFirstMenu().setAction("editBalance(#txtSum.text,1,#txtcomment.text,#chAtype.value)");
					((TextItem)this.scr.findChild("txtdd")).setText("Сумма к зачислению:");
					this.scr.findChild("txtSum").setStyle("txtgreen");
					this.scr.findChild("AType").setAttribute("visible", "true");
		            this.scr.show();    
				}else{
					this.scr.setTitle("Списание");    
					((TextItem)this.scr.findChild("txtdd")).setText("Сумма к списанию:");
					this.scr.getFirstMenu().setAction("editBalance(#txtSum.text,0,#txtcomment.text,#chMtype.value)");
					this.scr.findChild("txtSum").setStyle("txtred");
					this.scr.findChild("MType").setAttribute("visible", "true");
		            this.scr.show();
				}
    		}			
			
    		return false;
    	}
    	
    	// Copies txtMoney into txtSum rounded to two decimals. An empty field counts as 0, and
    	// non-numeric text makes parseDouble throw.
    	if("calc".equals(sender)){
    		double res=0;

    		if(((MaskedTextField)this.scr.findChild("txtMoney")).getText()!=null && ((MaskedTextField)this.scr.findChild("txtMoney")).getText().length()!=0)
    			res = Double.parseDouble(((MaskedTextField)this.scr.findChild("txtMoney")).getText());
        	
            ((TextItem)this.scr.findChild("txtSum")).setText(RecordStoreManager.roundAmount(res,2));
    		return false;
    	}
    	
    	// Skips blank amounts and the literal texts "0" and "0.0". A value such as "0.00" is not
    	// one of those strings and is still sent. The target agent is the current record set by
    	// "showBln".
    	if("editBalance".equals(sender)){
    		
    		if(params!=null && params[0]!=null && params[1]!=null && params[0].toString().length()>0 && !"0".equals(params[0].toString()) && !"0.0".equals(params[0].toString())){ 
    			this.params.put("AgentID", String.valueOf(this.AgentID));
				this.params.put("CAgentID", RecordStoreManager.instance.current.agentId);
				this.params.put("login", RecordStoreManager.instance.login);
				this.params.put("pwd", RecordStoreManager.instance.passwordHash);
				this.params.put("Money", params[0]);							
				this.params.put("Action", params[1]);
				// params[3] is stored without a null check. A Hashtable rejects null values, so
				// the type field must be present.
				this.params.put("PType", params[3]);
				if(params[2]!=null)
					this.params.put("Comment", params[2].toString());
				this.saveRequest=false;				
				this.ProcessURL("EditBalanceT.php/", 3);
    		}
			
    		return false;
    	}

    	// Opens the user list. The local load happens only in the own cabinet, as with "Agents".
    	if("Users".equals(sender)){

			RecordStoreManager.instance.remove("Users");
			if(this.AgentID==0) 
				RecordStoreManager.instance.loadUsers();
            currentScreen = UIManager.loadScreen("Users.xml", RecordStoreManager.instance);

			currentScreen.show();
			
    		return false;
    	}

    	// Refreshes users from the server. In the own cabinet the DBUsers store is deleted first
    	// so the reply rebuilds it.
    	if("uA".equals(sender)){
			
			this.params.put("AgentID", String.valueOf(this.AgentID));
			this.params.put("login", RecordStoreManager.instance.login);
			this.params.put("pwd", RecordStoreManager.instance.passwordHash);
			RecordStoreManager.instance.remove("Users");        
			if(this.AgentID==0)
				RecordStoreManager.deleteStore("DBUsers");
			this.saveRequest=true;
			this.ProcessURL("Users.php/", 0);

    		return false;
    	}
    	
    	if("uEdit".equals(sender)){
    		
    		if(params!=null && params[0]!=null) {
		    	RecordStoreManager.instance.current=(AgentRecord)params[0];
				
				this.params.put("AgentID", String.valueOf(this.AgentID));
				this.params.put("login", RecordStoreManager.instance.login);
				this.params.put("pwd", RecordStoreManager.instance.passwordHash);
				this.params.put("agent", RecordStoreManager.instance.current.agentId);							
				this.saveRequest=false;				
				this.ProcessURL("UserEdit.php/", 62);				
    		}
			
    		return false;
    	}
    	
    	if("uDetail".equals(sender)){
    		if(params!=null && params[0]!=null) {
			
				this.params.put("AgentID", String.valueOf(this.AgentID));
				this.params.put("login", RecordStoreManager.instance.login);
				this.params.put("pwd", RecordStoreManager.instance.passwordHash);
				this.params.put("agent", ((AgentRecord)params[0]).agentId);							
				this.saveRequest=false;				
				this.ProcessURL("UserDetail.php/", 62);	    	
    		}
    		return false;
    	}
    	
    	// Uses the same key/value pair rule as "aSave": one blank value cancels the whole request.
    	if("uSave".equals(sender)){
    		
    		if(params!=null) {
				boolean ok=true;
				int i;
				this.params.put("AgentID", String.valueOf(this.AgentID));
				this.params.put("login", RecordStoreManager.instance.login);
				this.params.put("pwd", RecordStoreManager.instance.passwordHash);
				for(i=0;i<params.length;i++, i++){					
	    			if(params[i+1]==null || params[i+1].toString().trim().length()<=0) {
	    				ok=false;
	    				this.params.clear();
	    				break;
	    			}else{
						this.params.put(params[i], params[i+1]);
	    			}
				}
				if(ok){	
					this.saveRequest=true;				
					this.ProcessURL("UserSave.php/", 62);	
				}
				
    		}
			
    		return false;
    	}
    	
    	// In the own cabinet the terminal list is reloaded first so the user form can offer
    	// terminals from the bound data.
    	if("uNew".equals(sender)){

			if(this.AgentID==0) {
				RecordStoreManager.instance.remove("Terminals");
				RecordStoreManager.instance.loadTerminals();
			}
			this.scr=UIManager.loadScreen("UserAdd.xml", RecordStoreManager.instance);         	
			this.scr.show();     	
    	}
    	
    	// params are [0] last name, [1] first name, [2] role, [3] login, [4] password, [5]
    	// terminal id. The password is sent as its MD5 hex digest, and a missing terminal becomes
    	// "0". Reading params[5] requires at least six entries.
    	if("createUser".equals(sender)){

    		if(params!=null && params[0]!=null && params[1]!=null && params[2]!=null && params[3]!=null && params[4]!=null){
	            this.params.put("AgentID", String.valueOf(this.AgentID));
	            this.params.put("login", RecordStoreManager.instance.login);
	            this.params.put("pwd", RecordStoreManager.instance.passwordHash);
	            this.params.put("uFName", params[1]);
	            this.params.put("uLName", params[0]);	            
	            this.params.put("uUser", params[3]);
	            this.params.put("uPass", getMD5(params[4].toString()));
	            this.params.put("uRole", params[2]);
	            this.params.put("uTID", params[5]==null?"0":params[5]);

	            this.saveRequest=true;
				this.ProcessURL("UserAdd.php/", 99);    			
    		}
			
    		return false;
    	}
    	
    	// Checks the cndate box when the chosen period is "7" and unchecks it for any other value.
    	if("toogle".equals(sender)){
    		if("7".equals(params[0].toString()))
        		currentScreen.findChild("cndate").setChecked(true);
    		else 
    			currentScreen.findChild("cndate").setChecked(false);
    		return false;
    	}

    	// Makes cnmng and cnkassir behave as a pair on the add-agent form: "1" checks the first,
    	// "2" the second, anything else clears both.
    	if("cnuser".equals(sender)){
    		
    		if("1".equals(params[0].toString())){
        		this.scr.findChild("cnmng").setChecked(true);
        		this.scr.findChild("cnkassir").setChecked(false);
    		}else if("2".equals(params[0].toString())){
        		this.scr.findChild("cnmng").setChecked(false);
        		this.scr.findChild("cnkassir").setChecked(true);
    		}else{
        		this.scr.findChild("cnmng").setChecked(false);
        		this.scr.findChild("cnkassir").setChecked(false);
    		}
    		return false;
    	}
    	
    	// Remembers the user as current and opens the password reset form bound to that record.
    	if("uReset".equals(sender)){
    		if(params!=null && params[0]!=null) {
		    	RecordStoreManager.instance.current=(AgentRecord)params[0];	    		
	    		this.scr=UIManager.loadScreen("userReset.xml", RecordStoreManager.instance.current);         	
				this.scr.show();    			
    		}
    		return false;
    	}

    	// Sends the new password as an MD5 hex digest for the user stored as current by "uReset".
    	if("uUpdate".equals(sender)){
    		
    		if(params!=null && params[0]!=null) {
				this.params.put("AgentID", String.valueOf(this.AgentID));
				this.params.put("login", RecordStoreManager.instance.login);
				this.params.put("pwd", RecordStoreManager.instance.passwordHash);
				this.params.put("userID", RecordStoreManager.instance.current.agentId);
				this.params.put("newPass", getMD5(params[0].toString()));							
				this.saveRequest=false;				
				this.ProcessURL("UserResetPWD.php/", 1);				
    		}
			
    		return false;
    	}
    	
    	// Opens the terminal list. The local load happens only in the own cabinet.
    	if("Terminals".equals(sender)){

			RecordStoreManager.instance.remove("Terminals");
			if(this.AgentID==0) 
				RecordStoreManager.instance.loadTerminals();

            currentScreen = UIManager.loadScreen("Terminals.xml", RecordStoreManager.instance);

			currentScreen.show();
			
    		return false;
    	}

    	// Refreshes terminals from the server, deleting DBTerminals first in the own cabinet.
    	if("tA".equals(sender)){
			
			this.params.put("AgentID", String.valueOf(this.AgentID));
			this.params.put("login", RecordStoreManager.instance.login);
			this.params.put("pwd", RecordStoreManager.instance.passwordHash);
			RecordStoreManager.instance.remove("Terminals");        
			if(this.AgentID==0)
				RecordStoreManager.deleteStore("DBTerminals");
			this.saveRequest=true;
			this.ProcessURL("Terminals.php/", 0);

    		return false;
    	}

    	if("tNew".equals(sender)){

			this.scr=UIManager.loadScreen("TerminalAdd.xml", null);         	
			this.scr.show();     	
    		return false;
    	}
    	
    	if("tEdit".equals(sender)){
    		
    		if(params!=null && params[0]!=null) {
		    	RecordStoreManager.instance.current=(AgentRecord)params[0];
				
				this.params.put("AgentID", String.valueOf(this.AgentID));
				this.params.put("login", RecordStoreManager.instance.login);
				this.params.put("pwd", RecordStoreManager.instance.passwordHash);
				this.params.put("agent", RecordStoreManager.instance.current.agentId);							
				this.saveRequest=false;				
				this.ProcessURL("TerminalEdit.php/", 62);				
    		}
			
    		return false;
    	}
    	
    	// This detail request sends the id under "termid", where the agent and user variants use
    	// "agent".
    	if("tDetail".equals(sender)){
    		if(params!=null && params[0]!=null) {
			
				this.params.put("AgentID", String.valueOf(this.AgentID));
				this.params.put("login", RecordStoreManager.instance.login);
				this.params.put("pwd", RecordStoreManager.instance.passwordHash);
				this.params.put("termid", ((AgentRecord)params[0]).agentId);							
				this.saveRequest=false;				
				this.ProcessURL("TerminalDetail.php/", 62);	    	
    		}
    		return false;
    	}
    	
    	// params are [0] terminal name and [1] terminal type.
    	if("createTerminal".equals(sender)){

    		if(params!=null && params[0]!=null && params[1]!=null){
	            this.params.put("AgentID", String.valueOf(this.AgentID));
	            this.params.put("login", RecordStoreManager.instance.login);
	            this.params.put("pwd", RecordStoreManager.instance.passwordHash);
	            this.params.put("ttype", params[1]);
	            this.params.put("tname", params[0]);

	            this.saveRequest=true;
				this.ProcessURL("tAdd.php/", 99);    			
    		}
			
    		return false;
    	}
    	
    	// Uses the same key/value pair rule as "aSave".
    	if("tSave".equals(sender)){
    		
    		if(params!=null) {
				boolean ok=true;
				int i;
				this.params.put("AgentID", String.valueOf(this.AgentID));
				this.params.put("login", RecordStoreManager.instance.login);
				this.params.put("pwd", RecordStoreManager.instance.passwordHash);
				for(i=0;i<params.length;i++, i++){					
	    			if(params[i+1]==null || params[i+1].toString().trim().length()<=0) {
	    				ok=false;
	    				this.params.clear();
	    				break;
	    			}else{
						this.params.put(params[i], params[i+1]);
	    			}
				}
				if(ok){	
					this.saveRequest=true;				
					this.ProcessURL("TerminalSave.php/", 62);	
				}
				
    		}
			
    		return false;
    	}

    	if("Reports".equals(sender)){
			this.currentScreen = UIManager.loadScreen("reports.xml", null);
			this.currentScreen.show();
			
    		return false;
    	}
    	
    	// Prepares the search report form. A "-1" agent entry is added to the bound data, and both
    	// date ranges start at today. Calendar months are zero-based, so March gives MONTH 2 and
    	// the field shows "3".
    	if("repAskSearch".equals(sender)){
			
			this.currentDate = new Date();
			this.calendar = Calendar.getInstance();
			calendar.setTime(currentDate);

	        RecordStoreManager.instance.addAgent("-1", "--Все--", null, false);
	        this.currentScreen = UIManager.loadScreen("repSearch.xml", RecordStoreManager.instance);

            ((MaskedTextField)this.currentScreen.findChild("txtDay")).setText(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));
			((MaskedTextField)this.currentScreen.findChild("txtMonth")).setText(String.valueOf(calendar.get(Calendar.MONTH)+1));
			((MaskedTextField)this.currentScreen.findChild("txtYear")).setText(String.valueOf(calendar.get(Calendar.YEAR)));
			((MaskedTextField)this.currentScreen.findChild("txtDay2")).setText(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));
			((MaskedTextField)this.currentScreen.findChild("txtMonth2")).setText(String.valueOf(calendar.get(Calendar.MONTH)+1));
			((MaskedTextField)this.currentScreen.findChild("txtYear2")).setText(String.valueOf(calendar.get(Calendar.YEAR)));

			this.currentScreen.show();
			
    		return false;
    	}
    	
    	// params are date, agent, type, status, number and page. The date range is added only when
    	// cndate is checked, and it is read from the fields of currentScreen through getStartDate
    	// and getEndDate.
    	if("repSearch".equals(sender)){
        	
    		if(params!=null && params[0]!=null && params[1]!=null && params[2]!=null && params[3]!=null  && params[4]!=null ){ 
    			this.params.put("AgentID", String.valueOf(this.AgentID));
    			this.params.put("login", RecordStoreManager.instance.login);
    			this.params.put("pwd", RecordStoreManager.instance.passwordHash);
    			this.params.put("psize", String.valueOf(RecordStoreManager.instance.pageSize));
    			this.params.put("page", params[5]);
    			this.params.put("date", params[0]);							
    			this.params.put("agent", params[1]);
    			this.params.put("ttype", params[2]);
    			this.params.put("pstatus", params[3]);
    			this.params.put("number", params[4]);
    			if(this.currentScreen.findChild("cndate").isChecked()){
    				this.params.put("date1", getStartDate());
    				this.params.put("date2", getEndDate());
    			}
    			this.saveRequest=false;				
    			this.ProcessURL("reportSearch.php/", 62);
    		}
			
    		return false;
    	}
    	
    	// Requests one report row. params[0] is the row id and params[1] the report type, and the
    	// reply is handled under message code 63.
    	if("detail".equals(sender)){
    		if(params!=null && params[0]!=null) {
			
				this.params.put("AgentID", String.valueOf(this.AgentID));
				this.params.put("login", RecordStoreManager.instance.login);
				this.params.put("pwd", RecordStoreManager.instance.passwordHash);
				this.params.put("id", params[0]);
				this.params.put("repType", params[1]);
				this.saveRequest=false;				
				this.ProcessURL("reportDetail.php/", 63);	    	
    		}
    		return false;
    	}
    	
    	// Works like repAskSearch, but also adds an entry for the current AgentID so the report
    	// can be limited to this cabinet.
    	if("repAskTurnOver".equals(sender)){
			
			this.currentDate = new Date();
			this.calendar = Calendar.getInstance();
			calendar.setTime(currentDate);

	        RecordStoreManager.instance.addAgent("-1", "--Все--", null, false);
	        RecordStoreManager.instance.addAgent(String.valueOf(this.AgentID), "Текущий агент", null, false);
	        this.currentScreen = UIManager.loadScreen("repTurnOver.xml", RecordStoreManager.instance);

            ((MaskedTextField)this.currentScreen.findChild("txtDay")).setText(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));
			((MaskedTextField)this.currentScreen.findChild("txtMonth")).setText(String.valueOf(calendar.get(Calendar.MONTH)+1));
			((MaskedTextField)this.currentScreen.findChild("txtYear")).setText(String.valueOf(calendar.get(Calendar.YEAR)));
			((MaskedTextField)this.currentScreen.findChild("txtDay2")).setText(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));
			((MaskedTextField)this.currentScreen.findChild("txtMonth2")).setText(String.valueOf(calendar.get(Calendar.MONTH)+1));
			((MaskedTextField)this.currentScreen.findChild("txtYear2")).setText(String.valueOf(calendar.get(Calendar.YEAR)));

			this.currentScreen.show();
			
    		return false;
    	}
    	
    	// params are date, agent, type, three grouping options and page. Only the first four are
    	// null-checked, and the page comes from params[6].
    	if("repTurnOver".equals(sender)){
        	
    		if(params!=null && params[0]!=null && params[1]!=null && params[2]!=null && params[3]!=null ){ 
    			this.params.put("AgentID", String.valueOf(this.AgentID));
    			this.params.put("login", RecordStoreManager.instance.login);
    			this.params.put("pwd", RecordStoreManager.instance.passwordHash);
    			this.params.put("psize", String.valueOf(RecordStoreManager.instance.pageSize));
    			this.params.put("page", params[6]);
    			this.params.put("date", params[0]);							
    			this.params.put("agent", params[1]);
    			this.params.put("ttype", params[2]);
    			this.params.put("grpDate", params[3]);
    			this.params.put("grpType", params[4]);
    			this.params.put("grpSrv", params[5]);
    			if(this.currentScreen.findChild("cndate").isChecked()){
    				this.params.put("date1", getStartDate());
    				this.params.put("date2", getEndDate());
    			}
    			this.saveRequest=false;				
    			this.ProcessURL("reportTurnOver.php/", 62);
    		}
			
    		return false;
    	}
    	
    	// Adds the current agent entry and preselects it in chAgent. No date fields are set, since
    	// the monitoring request sends none.
    	if("repAskMonitoring".equals(sender)){
	        RecordStoreManager.instance.addAgent(String.valueOf(this.AgentID), "--Текущий агент--", null, false);

	        this.currentScreen = UIManager.loadScreen("repMonitoring.xml", RecordStoreManager.instance);
	        ((ChoiceField)this.currentScreen.findChild("chAgent")).setSelectedValue(String.valueOf(this.AgentID));

			this.currentScreen.show();
			
    		return false;
    	}
    	
    	if("repMonitoring".equals(sender)){
        	
    		if(params!=null && params[0]!=null && params[1]!=null){ 
    			this.params.put("AgentID", String.valueOf(this.AgentID));
    			this.params.put("login", RecordStoreManager.instance.login);
    			this.params.put("pwd", RecordStoreManager.instance.passwordHash);
    			this.params.put("psize", String.valueOf(RecordStoreManager.instance.pageSize));
    			this.params.put("page", params[3]);
    			this.params.put("agent", params[0]);
    			this.params.put("filter", params[1]);
    			this.params.put("sort", params[2]);
    			this.saveRequest=false;				
    			this.ProcessURL("reportMonitoring.php/", 62);
    		}
			
    		return false;
    	}

    	// The account report uses a single date, so only the first set of date fields is filled.
    	if("repAskAccount".equals(sender)){
			
			this.currentDate = new Date();
			this.calendar = Calendar.getInstance();
			calendar.setTime(currentDate);

	        RecordStoreManager.instance.addAgent(String.valueOf(this.AgentID), "--Текущий агент--", null, false);
	        this.currentScreen = UIManager.loadScreen("repAccount.xml", RecordStoreManager.instance);

            ((MaskedTextField)this.currentScreen.findChild("txtDay")).setText(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));
			((MaskedTextField)this.currentScreen.findChild("txtMonth")).setText(String.valueOf(calendar.get(Calendar.MONTH)+1));
			((MaskedTextField)this.currentScreen.findChild("txtYear")).setText(String.valueOf(calendar.get(Calendar.YEAR)));
			((ChoiceField)this.currentScreen.findChild("chAgent")).setSelectedValue(String.valueOf(this.AgentID));

			this.currentScreen.show();
			
    		return false;
    	}
    	
    	// Sends only date1, taken from the single date on currentScreen.
    	if("repAccount".equals(sender)){
        	
    		if(params!=null && params[0]!=null && params[1]!=null){ 
    			this.params.put("AgentID", String.valueOf(this.AgentID));
    			this.params.put("login", RecordStoreManager.instance.login);
    			this.params.put("pwd", RecordStoreManager.instance.passwordHash);
    			this.params.put("psize", String.valueOf(RecordStoreManager.instance.pageSize));
    			this.params.put("page", params[1]);
    			this.params.put("agent", params[0]);
    			this.params.put("date1", getStartDate());
    			this.saveRequest=false;				
    			this.ProcessURL("reportAccount.php/", 62);
    		}
			
    		return false;
    	}

    	// Prefills both date ranges and preselects the current agent in chAgent.
    	if("repAskBank".equals(sender)){
			
			this.currentDate = new Date();
			this.calendar = Calendar.getInstance();
			calendar.setTime(currentDate);

	        RecordStoreManager.instance.addAgent(String.valueOf(this.AgentID), "--Текущий агент--", null, false);
	        this.currentScreen = UIManager.loadScreen("repBank.xml", RecordStoreManager.instance);

            ((MaskedTextField)this.currentScreen.findChild("txtDay")).setText(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));
			((MaskedTextField)this.currentScreen.findChild("txtMonth")).setText(String.valueOf(calendar.get(Calendar.MONTH)+1));
			((MaskedTextField)this.currentScreen.findChild("txtYear")).setText(String.valueOf(calendar.get(Calendar.YEAR)));

			((MaskedTextField)this.currentScreen.findChild("txtDay2")).setText(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));
			((MaskedTextField)this.currentScreen.findChild("txtMonth2")).setText(String.valueOf(calendar.get(Calendar.MONTH)+1));
			((MaskedTextField)this.currentScreen.findChild("txtYear2")).setText(String.valueOf(calendar.get(Calendar.YEAR)));

			((ChoiceField)this.currentScreen.findChild("chAgent")).setSelectedValue(String.valueOf(this.AgentID));

			this.currentScreen.show();
			
    		return false;
    	}

    	if("repBank".equals(sender)){
        	
    		if(params!=null && params[0]!=null && params[1]!=null){ 
    			this.params.put("AgentID", String.valueOf(this.AgentID));
    			this.params.put("login", RecordStoreManager.instance.login);
    			this.params.put("pwd", RecordStoreManager.instance.passwordHash);
    			this.params.put("psize", String.valueOf(RecordStoreManager.instance.pageSize));
    			this.params.put("page", params[2]);
    			this.params.put("date", params[0]);							
    			this.params.put("agent", params[1]);
    			if(this.currentScreen.findChild("cndate").isChecked()){
    				this.params.put("date1", getStartDate());
    				this.params.put("date2", getEndDate());
    			}
    			this.saveRequest=false;				
    			this.ProcessURL("reportBank.php/", 62);
    		}
			
    		return false;
    	}

    	// Adds current-agent and "-1" agent entries plus a "-1" user entry before loading the cash
    	// report form, then preselects the current agent.
    	if("repAskKassa".equals(sender)){
			
			this.currentDate = new Date();
			this.calendar = Calendar.getInstance();
			calendar.setTime(currentDate);

	        RecordStoreManager.instance.addAgent(String.valueOf(this.AgentID), "--Текущий агент--", null, false);
	        RecordStoreManager.instance.addAgent("-1", "--Все--", null, false);
	        RecordStoreManager.instance.addUser("-1", "--Все--", null, 0, false);
	        
	        this.currentScreen = UIManager.loadScreen("repKassa.xml", RecordStoreManager.instance);

            ((MaskedTextField)this.currentScreen.findChild("txtDay")).setText(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));
			((MaskedTextField)this.currentScreen.findChild("txtMonth")).setText(String.valueOf(calendar.get(Calendar.MONTH)+1));
			((MaskedTextField)this.currentScreen.findChild("txtYear")).setText(String.valueOf(calendar.get(Calendar.YEAR)));

			((MaskedTextField)this.currentScreen.findChild("txtDay2")).setText(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));
			((MaskedTextField)this.currentScreen.findChild("txtMonth2")).setText(String.valueOf(calendar.get(Calendar.MONTH)+1));
			((MaskedTextField)this.currentScreen.findChild("txtYear2")).setText(String.valueOf(calendar.get(Calendar.YEAR)));

			((ChoiceField)this.currentScreen.findChild("chAgent")).setSelectedValue(String.valueOf(this.AgentID));
			this.currentScreen.show();
			
    		return false;
    	}

    	// Prepares the credit report form with the same extra entries and defaults as repAskKassa.
    	if("repAskCredit".equals(sender)){
			
			this.currentDate = new Date();
			this.calendar = Calendar.getInstance();
			calendar.setTime(currentDate);

	        RecordStoreManager.instance.addAgent(String.valueOf(this.AgentID), "--Текущий агент--", null, false);
	        RecordStoreManager.instance.addAgent("-1", "--Все--", null, false);
	        RecordStoreManager.instance.addUser("-1", "--Все--", null, 0, false);
	        
	        this.currentScreen = UIManager.loadScreen("repCredit.xml", RecordStoreManager.instance);

            ((MaskedTextField)this.currentScreen.findChild("txtDay")).setText(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));
			((MaskedTextField)this.currentScreen.findChild("txtMonth")).setText(String.valueOf(calendar.get(Calendar.MONTH)+1));
			((MaskedTextField)this.currentScreen.findChild("txtYear")).setText(String.valueOf(calendar.get(Calendar.YEAR)));

			((MaskedTextField)this.currentScreen.findChild("txtDay2")).setText(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));
			((MaskedTextField)this.currentScreen.findChild("txtMonth2")).setText(String.valueOf(calendar.get(Calendar.MONTH)+1));
			((MaskedTextField)this.currentScreen.findChild("txtYear2")).setText(String.valueOf(calendar.get(Calendar.YEAR)));

			((ChoiceField)this.currentScreen.findChild("chAgent")).setSelectedValue(String.valueOf(this.AgentID));
			this.currentScreen.show();
			
    		return false;
    	}
    	
    	if("repCredit".equals(sender)){
        	
    		if(params!=null && params[0]!=null && params[1]!=null && params[2]!=null && params[3]!=null ){ 
    			this.params.put("AgentID", String.valueOf(this.AgentID));
    			this.params.put("login", RecordStoreManager.instance.login);
    			this.params.put("pwd", RecordStoreManager.instance.passwordHash);
    			this.params.put("psize", String.valueOf(RecordStoreManager.instance.pageSize));
    			this.params.put("page", params[4]);
    			this.params.put("date", params[0]);							
    			this.params.put("user", params[1]);
    			this.params.put("agent", params[2]);
    			this.params.put("agent2", params[3]);
    			if(this.currentScreen.findChild("cndate").isChecked()){
    				this.params.put("date1", getStartDate());
    				this.params.put("date2", getEndDate());
    			}
    			this.saveRequest=false;				
    			this.ProcessURL("reportCredit.php/", 62);
    		}
			
    		return false;
    	}
    	
    	// Matches repCredit, with a transaction type from params[5] added.
    	if("repKassa".equals(sender)){
        	
    		if(params!=null && params[0]!=null && params[1]!=null && params[2]!=null && params[3]!=null ){ 
    			this.params.put("AgentID", String.valueOf(this.AgentID));
    			this.params.put("login", RecordStoreManager.instance.login);
    			this.params.put("pwd", RecordStoreManager.instance.passwordHash);
    			this.params.put("psize", String.valueOf(RecordStoreManager.instance.pageSize));
    			this.params.put("page", params[4]);
    			this.params.put("date", params[0]);							
    			this.params.put("user", params[1]);
    			this.params.put("agent", params[2]);
    			this.params.put("agent2", params[3]);
    			this.params.put("trantype", params[5]);
    			if(this.currentScreen.findChild("cndate").isChecked()){
    				this.params.put("date1", getStartDate());
    				this.params.put("date2", getEndDate());
    			}
    			this.saveRequest=false;				
    			this.ProcessURL("reportKassa.php/", 62);
    		}
			
    		return false;
    	}
    	
    	// The second agent choice is enabled only when the first choice is the current agent or
    	// "-1". Otherwise it is disabled and reset to "-1" so a stale value is not sent.
    	if("repKassacheck".equals(sender)){
        	
    		if(params!=null && params[0]!=null && (params[0].toString().equals(String.valueOf(this.AgentID)) || params[0].toString().equals("-1")) ){ 
    			currentScreen.findChild("chComboAgent2").setAttribute("enabled", "true");
    		}else{
    			currentScreen.findChild("chComboAgent2").setAttribute("enabled", "false");
    	        ((ChoiceField)currentScreen.findChild("chAgent2")).setSelectedValue("-1");
    		}
			
    		return false;
    	}

    	// Preselects the current month as a two-digit value. For example, MONTH 2 becomes "03" and
    	// MONTH 10 becomes "11".
    	if("repAskAwards".equals(sender)){
			
			this.currentDate = new Date();
			this.calendar = Calendar.getInstance();
			calendar.setTime(currentDate);

	        this.currentScreen = UIManager.loadScreen("repAwardPeriod.xml", null);
    		((MaskedTextField)this.currentScreen.findChild("txtYear")).setText(String.valueOf(calendar.get(Calendar.YEAR)));
    		((ChoiceField)this.currentScreen.findChild("chPeriod")).setSelectedValue(calendar.get(Calendar.MONTH)+1>=10?String.valueOf(calendar.get(Calendar.MONTH)+1):"0"+String.valueOf(calendar.get(Calendar.MONTH)+1));

	        this.currentScreen.show();
			
    		return false;
    	}

    	// Requests the credit list with saveRequest set and message code 64.
    	if("Credit".equals(sender)){
			
			this.params.put("AgentID", String.valueOf(this.AgentID));
			this.params.put("login", RecordStoreManager.instance.login);
			this.params.put("pwd", RecordStoreManager.instance.passwordHash);
			this.saveRequest=true;
			this.ProcessURL("AgentsCredit.php/", 64);

    		return false;
    	}
    	
    	// params[0] is the month and params[1] the year, and the reply is handled under message
    	// code 63.
    	if("repAward".equals(sender)){
        	
    		if(params!=null && params[0]!=null && params[1]!=null){ 
    			this.params.put("AgentID", String.valueOf(this.AgentID));
    			this.params.put("login", RecordStoreManager.instance.login);
    			this.params.put("pwd", RecordStoreManager.instance.passwordHash);
    			this.params.put("Month", params[0]);
    			this.params.put("Year", params[1]);
    			this.saveRequest=true;				
    			this.ProcessURL("AgentsAward.php/", 63);
    		}
			
    		return false;
    	}
    	
    	// Only records whose type is 1 are transferred. The period is read from the chPeriod and
    	// txtYear fields of currentScreen, so the award period screen must still be the primary
    	// one.
    	if("transferaward".equals(sender)){
        	
    		if(params.length>0 && params[0]!=null && ((AgentRecord)params[0]).type==1){ 
	    		RecordStoreManager.instance.current=(AgentRecord)params[0];
	    		
    			this.params.put("agent", RecordStoreManager.instance.current.agentId);
    			this.params.put("AgentID", String.valueOf(this.AgentID));
    			this.params.put("login", RecordStoreManager.instance.login);
    			this.params.put("pwd", RecordStoreManager.instance.passwordHash);
    			this.params.put("Month", currentScreen.findChild("chPeriod").getAttributeValue("value"));
    			this.params.put("Year", currentScreen.findChild("txtYear").getAttributeValue("text"));
    			this.saveRequest=false;				
    			this.ProcessURL("AgentAwardtransfer.php/", 77);
    		}
			
    		return false;
    	}
    	
    	// Clears the Agents binding and, in the own cabinet only, drops the list named in
    	// params[0] before rebuilding the main screen.
    	if("backMain".equals(sender)){
    		
    		if(params!=null && params.length>0 && params[0]!=null  ) {
				RecordStoreManager.instance.setBinding("Agents", null);
    			if(this.AgentID==0)
    				RecordStoreManager.instance.remove(params[0].toString());
    		}
    		this.showMainScreen();

    		return false;
    	}
    	
    	// Asks the server for the balance using message code 0.
    	if("Balance".equals(sender)){

			this.params.put("AgentID", String.valueOf(this.AgentID));
			this.params.put("login", RecordStoreManager.instance.login);
			this.params.put("pwd", RecordStoreManager.instance.passwordHash);
			this.saveRequest=false;        
			this.ProcessURL("balance.php/", 0);

    		return false;
    	}

    	// Asks the server for award data using message code 0.
    	if("Award".equals(sender)){

			this.params.put("AgentID", String.valueOf(this.AgentID));
			this.params.put("login", RecordStoreManager.instance.login);
			this.params.put("pwd", RecordStoreManager.instance.passwordHash);
			this.saveRequest=false;
			this.ProcessURL("award.php/", 0);

    		return false;
    	}
    	
    	// Mail is available only in the own cabinet. Otherwise a refusal popup is shown.
    	if("Mail".equals(sender)){
			
			if(this.AgentID==0){
				RecordStoreManager.instance.remove("Messages");
				RecordStoreManager.instance.loadMessages();
				this.currentScreen = UIManager.loadScreen("mail.xml", RecordStoreManager.instance);
				this.currentScreen.show();
			}else{
				this.pop = UIManager.showPopup("Запрещено.", 64);
			}
			
    		return false;
    	}
    	
    	if("getMail".equals(sender)){

			this.params.put("AgentID", String.valueOf(this.AgentID));
			this.params.put("login", RecordStoreManager.instance.login);
			this.params.put("pwd", RecordStoreManager.instance.passwordHash);
			this.saveRequest=true;
			this.ProcessURL("Messages.php/", 0);

    		return false;
    	}

    	// Opening a message of type 0 marks it read and persists that state. The message body is
    	// kept in the record's balance field.
    	if("openMail".equals(sender)){
    		
    		if(params.length>0 && params[0]!=null  ) {
		    	RecordStoreManager.instance.current=(AgentRecord)params[0];
		    	if(RecordStoreManager.instance.current.type==0){
			    	RecordStoreManager.instance.current.markAsRead();
			    	RecordStoreManager.instance.updateMessage();
		    	}
				this.scr=UIManager.loadScreen("msg.xml", RecordStoreManager.instance.current);
				((MessageView)this.scr.findChild("msg")).setText(RecordStoreManager.instance.current.balance); 
		    	this.scr.show();    			
    		}
			
    		return false;
    	}

    	if("mailDel".equals(sender)){
    		
    		if(params.length>0 && params[0]!=null  ) {    		
		    	RecordStoreManager.instance.current=(AgentRecord)params[0];
		    	RecordStoreManager.instance.deleteMessage();
    		}

    		return false;
    	}

    	// Deletes the persistent message store and drops the in-memory list.
    	if("mailClear".equals(sender)){
			RecordStoreManager.deleteStore("DBMessages");        
			RecordStoreManager.instance.remove("Messages");
    		return false;
    	}
    		
    	if("Settings".equals(sender)){
			
			this.currentScreen = UIManager.loadScreen("settings.xml", null);
			this.currentScreen.show();
			
    		return false;
    	}
    	
    	// Reuses the message viewer to show the about text, and adds a menu entry whose action is
    	// "checkUpdate".
    	if("Info".equals(sender)){
			
			this.scr = UIManager.loadScreen("msg.xml", null);
			((MessageView)this.scr.findChild("msg")).setText(RecordStoreManager.instance.aboutText); 
			this.scr.setTitle("О программе");
			this.scr.getFirstMenu().addChild((new TextItem())
				.setText("Проверить...")
			);
			this.scr.getFirstMenu().setAction("checkUpdate");
			this.scr.show();
			
    		return false;
    	}

    	if("over".equals(sender)){

    		this.currentScreen.setTitle(params[0].toString());
    		
    		return false;
    	}

    	// Sends the app version, phone model and screen size so the server can answer under
    	// message code 9.
    	if("checkUpdate".equals(sender)){
			
			this.params.put("AgentID", String.valueOf(this.AgentID));
			this.params.put("login", RecordStoreManager.instance.login);
			this.params.put("pwd", RecordStoreManager.instance.passwordHash);
			this.params.put("version", ISIMMIDlet.getDefault().getAppVersion());
			this.params.put("Phone", UIManager.getCanvas().getPhoneModel());
			this.params.put("width", String.valueOf(UIManager.getCanvas().getWidth()));
			this.params.put("height", String.valueOf(UIManager.getCanvas().getHeight()));
			this.saveRequest=false;
			this.ProcessURL("UpdateS.php/", 9);

    		return false;
    	}
    	
    	// Hands the URL in params[0] to the platform and then exits. If platformRequest throws,
    	// the exception is swallowed and notifyDestroyed is skipped, so the app keeps running.
    	if("update".equals(sender)){
			
			try {
				this.platformRequest(params[0].toString());
				notifyDestroyed();
			} catch (Exception e) {
			}
			
    		return false;
    	}
    	
    	// Opens the program settings screen with chMenu set to the current mode.
    	if("prog".equals(sender)){

    		this.scr=UIManager.loadScreen("prog.xml", RecordStoreManager.instance);    	
            this.scr.findChild("chMenu").setAttribute("value", String.valueOf(RecordStoreManager.instance.mode));
			this.scr.show();
			
    		return false;
    	}

    	// params are [0] page size, [1] mode and [2] font size. A blank page size becomes 0, while
    	// the other two must be numeric. Styles are applied again before the settings are saved.
    	if("saveprog".equals(sender)){

    		if(params.length>0){
	    		RecordStoreManager.instance.pageSize=((params[0]==null || params[0].toString().trim().length()<=0)?0:Integer.parseInt(params[0].toString()));
	    		RecordStoreManager.instance.mode=Integer.parseInt(params[1].toString());
	    		RecordStoreManager.instance.fontSize=Integer.parseInt(params[2].toString());
				this.setFontSize();
				RecordStoreManager.instance.saveSettings();
				this.pop = UIManager.showPopup("Изменение успешно сохранены");
    		}

    		return false;
    	}
    	
    	// Optionally drops the list named in params[0], destroys the overlay scr, refreshes the
    	// balance label when the primary screen has one, and shows the primary screen again.
    	if("close".equals(sender)){

    		if(params.length>0)
    			RecordStoreManager.instance.remove(params[0].toString());

    		if (scr!=null){
                scr.hide();
                scr.destroy();
            }

    		if(this.currentScreen.findChild("cMail")!=null){
				((TextItem)this.currentScreen.findChild("cMail")).setText(String.valueOf(RecordStoreManager.instance.balance));
			}
			
			this.currentScreen.show();
			
    		return false;
    	}

    	// Hides whatever screen is on top of the desktop and shows scr again.
    	if("close2".equals(sender)){

			UIManager.getCanvas().getDesktop().getTopScreen().hide();
			this.scr.show();
			
    		return false;
    	}
    	
    	
    	// Login needs a non-blank login and password, and only the password's MD5 hex digest is
    	// stored. resetSession wipes data left from the previous account before the settings are
    	// saved.
    	if("check".equals(sender)){

    		if(params.length>0  && params[1]!=null && params[0]!=null && params[0].toString().trim().length()!=0 && params[1].toString().trim().length()!=0) {
    			RecordStoreManager.instance.passwordHash= (getMD5(params[1].toString()));
    			RecordStoreManager.instance.login= params[0].toString();
    			this.resetSession();
    			RecordStoreManager.instance.saveSettings();
    			this.showMainScreen();
    		}

    		return false;
    	}
    	
    	// Opens the main screen only when the entered PIN equals the stored one.
    	if("checkPin".equals(sender)){
    		
    		if(params[0]!=null && (RecordStoreManager.instance.pin==null ? params[0].toString()==null : RecordStoreManager.instance.pin.equals(params[0].toString())) ){
    	    	this.showMainScreen();
    		}

    		return false;
    	}
    	
    	// A stored PIN of "-1" means no PIN is set, so the pn field is hidden on the new PIN form.
    	if("pin".equals(sender)){
    		if("-1".equals(RecordStoreManager.instance.pin) ){
    			this.currentScreen = UIManager.loadScreen("newPin.xml", null);
    			this.currentScreen.findChild("pn").setAttribute("visible", "false");
    			this.currentScreen.show();
    		}else{
				this.currentScreen = UIManager.loadScreen("newPin.xml", null);
				this.currentScreen.show();
    		}    
    		return false;
    	}
    	
    	if("auth".equals(sender)){

			UIManager.loadScreen("login.xml", RecordStoreManager.instance).show();         	
    		return false;
    	}
    	
    	// With no PIN set, any non-blank entry becomes the PIN. Otherwise params[1] must match the
    	// stored PIN, and then a null params[0] removes the PIN by storing "-1" while any other
    	// value replaces it.
    	if("savePin".equals(sender)){
    		
    		if("-1".equals(RecordStoreManager.instance.pin)) {
    			if(params.length>0 && params[0]!=null  && params[0].toString().trim().length()>0){
    				RecordStoreManager.instance.pin=params[0].toString();
    				RecordStoreManager.instance.saveSettings();
    				this.pop = UIManager.showPopup("Изменение успешно сохранены");
    		    	this.showMainScreen();
				}
    		}else{
				if(params.length>0 && params[1]!=null && params[1].toString().trim().length()>0 && params[1].toString().equals(RecordStoreManager.instance.pin)) {
					if(params[0]==null){
						RecordStoreManager.instance.pin="-1";
						RecordStoreManager.instance.saveSettings();	
	    		    	this.showMainScreen();
					}else{
						RecordStoreManager.instance.pin=params[0].toString();
						RecordStoreManager.instance.saveSettings();	
						this.showMainScreen();
					}
				}
    		}

    		return false;
    	}

    	// Loads the screen named by params[0] plus ".xml", bound to the Node in params[1], as the
    	// overlay.
    	if("show".equals(sender)){

    		if(params!=null && params[0]!=null && params[1]!=null) {
    			this.scr=UIManager.loadScreen(params[0].toString()+".xml", (Node)params[1]);
    			this.scr.show();    			
    		}
    		
    	}
    	
    	// Drops up to two named lists (params[1] and params[2]) and then loads the screen named by
    	// params[0] as the primary one.
    	if("open".equals(sender)){

    		if(params!=null && params.length>1 && params[1]!=null) {
    			RecordStoreManager.instance.remove(params[1].toString());
    		}

    		if(params!=null && params.length>2 && params[2]!=null) {
    			RecordStoreManager.instance.remove(params[2].toString());
    		}

			if(params!=null && params[0]!=null) {
    			
		        this.currentScreen = UIManager.loadScreen(params[0].toString()+".xml", null);				
		        RecordStoreManager.instance.setBinding("Agents", null);
				this.currentScreen.show();
			}
    		
    	}

    	// Runs onShow again on the focused item of the primary screen, if there is one.
    	if("selectItem".equals(sender)){

    		if(currentScreen.getFocusLoop().getFocused()!=null)
    			currentScreen.getFocusLoop().getFocused().onShow();
	
    		return false;
    	}

    	// Asks for confirmation before "ExitAgent", and binds the first popup item to the fire
    	// key.
    	if("askQuitUser".equals(sender)){
			
			this.pop = UIManager.showPopup("Войти в свой личный кабинет", 784, "ExitAgent", null);
			this.pop.getFirstMenuItem().setAttribute("shortcuts", "fire");
    		return false;
    	}

    	// Asks for confirmation before the "!exit" action, and binds the first popup item to the
    	// fire key.
    	if("askQuit".equals(sender)){
			
			this.pop = UIManager.showPopup("Дествительно хотите выйти ?", 784, "!exit", null);
			this.pop.getFirstMenuItem().setAttribute("shortcuts", "fire");
    		return false;
    	}
    	
		// Senders matched by none of the branches above return true.
		return true;
    }
    
	/**
	 * Returns to a clean own-cabinet session. The four persistent stores and the in-memory lists
	 * are removed, and the agent, name and balance are reset.
	 */
	private void resetSession(){
		
		RecordStoreManager.deleteStore("DBAgents");        
		RecordStoreManager.deleteStore("DBUsers");
		RecordStoreManager.deleteStore("DBTerminals");
		RecordStoreManager.deleteStore("DBMessages");
		
		RecordStoreManager.instance.current=null;
		this.userName=null;
		AgentID=0;
        RecordStoreManager.instance.balance="?";  
		RecordStoreManager.instance.remove("Agents");
		RecordStoreManager.instance.remove("Users");
		RecordStoreManager.instance.remove("Terminals");
		RecordStoreManager.instance.remove("Messages");
		
	}
	
    /**
     * For an entered agent, requests users from the server with message code 88. Otherwise loads
     * them from the local store. The method always returns true.
     */
    private boolean loadUsers(){

    	if(AgentID !=0){

    		this.params.put("AgentID", String.valueOf(this.AgentID));
    		this.params.put("login", RecordStoreManager.instance.login);
    		this.params.put("pwd", RecordStoreManager.instance.passwordHash);
    		this.saveRequest=true;				
    		this.ProcessURL("Users.php/", 88);

    		return true;
    	}
    	
        RecordStoreManager.instance.loadUsers();
        
        return true;
    }

    /**
     * Same split as loadUsers, for the agent list.
     */
    private boolean loadAgents(){

    	if(AgentID !=0){

    		this.params.put("AgentID", String.valueOf(this.AgentID));
    		this.params.put("login", RecordStoreManager.instance.login);
    		this.params.put("pwd", RecordStoreManager.instance.passwordHash);
    		this.saveRequest=true;				
    		this.ProcessURL("Agents.php/", 88);

    		return true;
    	}
    	
        RecordStoreManager.instance.loadAgents();
        
        return true;
    }
    
    /**
     * Same split as loadUsers, for the terminal list.
     */
    private boolean loadTerminals(){

    	if(AgentID !=0){

    		this.params.put("AgentID", String.valueOf(this.AgentID));
    		this.params.put("login", RecordStoreManager.instance.login);
    		this.params.put("pwd", RecordStoreManager.instance.passwordHash);
    		this.saveRequest=true;				
    		this.ProcessURL("Terminals.php/", 88);

    		return true;
    	}
    	
        RecordStoreManager.instance.loadTerminals();
        
        return true;
    }
    
	/**
	 * Builds "month.day.year" from the first set of date fields on currentScreen. An empty or
	 * out-of-range part is replaced by today's value in both the field and the result. For
	 * example, 5 / 13 / 2024 in March gives "3.5.2024". Day must be 1–31, month 1–12 and year
	 * 2001–2038, and parseInt requires numeric text.
	 */
	public String getStartDate(){
		String day;
        if((day=((MaskedTextField)currentScreen.findChild("txtDay")).getText()).length()==0 || Integer.parseInt(day)<=0 || Integer.parseInt(day)>31){
        	((MaskedTextField)currentScreen.findChild("txtDay")).setText(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));
        	day=String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
        }
        String month;
        if((month=((MaskedTextField)currentScreen.findChild("txtMonth")).getText()).length()==0 || Integer.parseInt(month)<=0 || Integer.parseInt(month)>12){
        	((MaskedTextField)currentScreen.findChild("txtMonth")).setText(String.valueOf(calendar.get(Calendar.MONTH)+1));	
        	month=String.valueOf(calendar.get(Calendar.MONTH)+1);
        }
        String year;
        if((year=((MaskedTextField)currentScreen.findChild("txtYear")).getText()).length()==0 || Integer.parseInt(year)<=2000 || Integer.parseInt(year)>2038){
        	((MaskedTextField)currentScreen.findChild("txtYear")).setText(String.valueOf(calendar.get(Calendar.YEAR)));
        	year=String.valueOf(calendar.get(Calendar.YEAR));
        }
        
		return month+"."+day+"."+year;
	}
	
	/**
	 * Same rules as getStartDate, applied to the second set of fields (txtDay2, txtMonth2,
	 * txtYear2).
	 */
	private String getEndDate(){
		String day;
        if((day=((MaskedTextField)currentScreen.findChild("txtDay2")).getText()).length()==0 || Integer.parseInt(day)<=0 || Integer.parseInt(day)>31){
        	((MaskedTextField)currentScreen.findChild("txtDay2")).setText(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));
        	day=String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
        }
        String month;
        if((month=((MaskedTextField)currentScreen.findChild("txtMonth2")).getText()).length()==0 || Integer.parseInt(month)<=0 || Integer.parseInt(month)>12){
        	((MaskedTextField)currentScreen.findChild("txtMonth2")).setText(String.valueOf(calendar.get(Calendar.MONTH)+1));	
        	month=String.valueOf(calendar.get(Calendar.MONTH)+1);
        }
        String year;
        if((year=((MaskedTextField)currentScreen.findChild("txtYear2")).getText()).length()==0 || Integer.parseInt(year)<=2000 || Integer.parseInt(year)>2038){
        	((MaskedTextField)currentScreen.findChild("txtYear2")).setText(String.valueOf(calendar.get(Calendar.YEAR)));
        	year=String.valueOf(calendar.get(Calendar.YEAR));
        }
        
		return month+"."+day+"."+year;
	}
	
    /**
     * These package-level static helpers let other classes in the package read and set this form's
     * private request state.
     */
    static void setRequestOk(frmMain form, boolean ok){
    	form.requestOk=ok;
    }

    static boolean sendRequestFor(frmMain form, String url, boolean parse){
    	return form.sendRequest(url, parse);
    }

    static boolean getSaveRequest(frmMain form){
    	return form.saveRequest;
    }

    static Screen getCurrentScreen(frmMain form){
    	return form.currentScreen;
    }

    /**
     * Returns the hex digest of input. It is used to hash login and user passwords before they are
     * stored or sent.
     */
    public String getMD5(String input){
    	Md5 md5= new Md5();
    	md5.update(input);
    	return md5.getHexDigest();
    }

    
    /**
     * Posts the pending params to baseUrl plus url. A non-200 status stores a fixed error text.
     * With parse set, the body goes to the Tokenizer. Otherwise the body is read as UTF-8
     * characters into result and requestOk becomes true.
     */
    private boolean sendRequest(String url, boolean parse) {
    	
		// This sentinel stays in rc when the call fails before a status arrives, and it is then
		// appended to the network error text.
		int rc = Integer.MIN_VALUE;
		this.result="";
		this.requestOk=false;

        HttpConnection connection = null;
        OutputStream requestStream = null;
		
		try {

            connection = (HttpConnection) Connector.open(baseUrl+url);
            connection.setRequestMethod(HttpConnection.POST);
            // Encoding also empties params, so the table is ready for the next request even if
            // this one fails.
            String encodedParams = getEncodedParams();
            // Converting to UTF-8 bytes before writing means multi-byte characters are counted and
            // sent as bytes.
            byte[] rawBody = encodedParams.getBytes("UTF-8");
            int contentLength = rawBody.length;
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("Accept-Charset", "UTF-8;q=0.7,*;q=0.7");
            connection.setRequestProperty("Connection", "close");                      

            requestStream = connection.openOutputStream();
            for (int i = 0; i < contentLength; i++) {
                requestStream.write(rawBody[i]);
            }        
			// Reading the response code completes the send and waits for the server's status line.
			rc = connection.getResponseCode();
    		System.out.println("pre3"+rc);
            if ( rc != HttpConnection.HTTP_OK ){
        		this.requestOk=false;
    			this.result="Сервис временно не доступен.Повторите позже.";
            }else{		
            	System.out.println(connection.getEncoding());
            	if(parse)
            		this.parseResponse(connection.openDataInputStream());
            	else{
            		// Reading through an InputStreamReader decodes UTF-8, so multi-byte characters
            		// reach result intact.
            		responseReader = new InputStreamReader(connection.openInputStream(), "UTF-8");
            		StringBuffer buffer = new StringBuffer();
                	int readChar;
                	while ((readChar = responseReader.read()) != -1){
                		buffer.append((char)readChar);
                	}
            		
            		this.result=buffer.toString();
            		this.requestOk=true;

            	}
            }
            
        } catch (IOException ex) {
    		this.requestOk=false;
            ex.printStackTrace();
			this.result="Ошибка связи, проверьте параметры интернет"+String.valueOf(rc);
        }catch (SecurityException e) {
    		this.requestOk=false;
			this.result="Отказано в подключении";
        }finally {
            try {
                if (requestStream != null) {
                    requestStream.close();
                }
                if (responseReader != null) {
                	responseReader.close();
                }
                if (connection != null) {
                    connection.close();
                }
            } catch (IOException ex1) {
        		this.requestOk=false;
    			this.result="Ошибка связи, проверьте параметры интернет";

            }
        }
        return this.requestOk;
	}
    
    /**
     * Feeds the stream to the Tokenizer, which calls responseListener. Any exception sets a
     * failure state, and the method returns requestOk as possibly changed during parsing.
     */
    private boolean parseResponse( InputStream responseStream) {
		try {
			Tokenizer.parse(responseStream, "UTF-8", this.responseListener);
		}catch (Exception e) {
	    	this.requestOk=false;
			this.result="Сервис временно не доступен.Повторите позже.";
		}
    	
    	return this.requestOk;
    }
    
	/**
	 * Returns immediately. The progress popup stays up while a ResponseHandler thread works with
	 * the url and message code, so params must be filled before this call.
	 */
	public void ProcessURL(String url, int message) {
		
		this.pop = UIManager.showPopupScreen("iprogress.xml", null);
			
    	(new ResponseHandler(this,url, message)).start();

	}

	/**
	 * вернуть строку аргументов запроса в форм. URL
	 */
	public String getEncodedParams() throws IOException{
		// Joins each entry as "&key=value" with a URL-encoded value. The string starts with "&",
		// and order follows Hashtable enumeration. For example, login "ab c" gives
		// "&login=ab%20c".
		StringBuffer sb = new StringBuffer();
	    Enumeration keys = this.params.keys();
	    while (keys.hasMoreElements()) {
	    	
	    	String key=(String)keys.nextElement();
	        sb.append("&").append(key).append("=").append(urlEncode(String.valueOf(this.params.get(key))));
	    }

	    // Clearing here gives each request only the fields set for it.
	    this.params.clear();

	    return sb.toString();
	}

	/**
	 * значение в форм. URL: байты UTF-8, кроме букв, цифр и "-_.*", как %XX
	 */
	private static String urlEncode(String value) throws IOException{
		// Keeps ASCII letters, digits and "-_.*", and writes each other UTF-8 byte as %XX in
		// upper-case hex.
		StringBuffer sb = new StringBuffer();
		byte[] bytes = value.getBytes("UTF-8");
		for (int i = 0; i < bytes.length; i++) {
			// Masking turns a negative Java byte into 0–255. For example, byte -48 becomes 208 and
			// is written as "%D0".
			int b = bytes[i] & 0xFF;
			if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9') || "-_.*".indexOf(b) >= 0)
				sb.append((char)b);
			else
				sb.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
		}
		return sb.toString();
	}
	
    /**
     * обработчик события - запуск сессии приложения <br>
     * можно использовать для первоначальной загрузки элементов <br>
     */
    public void onAdded() {
    	
    	// The gateway prefix comes from the Gate-URL application property when it is set, and
    	// otherwise from a built-in default.
    	baseUrl = getAppProperty("Gate-URL") != null ? getAppProperty("Gate-URL") : "https://gate.example/jm/";
		
    	// With saved settings, the main screen opens directly when no PIN is set ("-1"), and the
    	// PIN screen opens otherwise. Without settings, the login screen is shown.
    	if(RecordStoreManager.instance.loadSettings()){
    	    	
    		if("-1".equals(RecordStoreManager.instance.pin)){
				 this.currentScreen = UIManager.loadScreen(RecordStoreManager.instance.mode==1?"main.xml":"main2.xml", null);        
	             ((TextItem)this.currentScreen.findChild("cMail")).setText(String.valueOf(RecordStoreManager.instance.balance));
	             this.setFontSize();
	             }else{
				this.currentScreen = UIManager.loadScreen("pin.xml", null);        
	             this.setFontSize();
	    	}
    	}else{
			this.currentScreen = UIManager.loadScreen("login.xml", null);     
            // The bottom bar of the login screen starts unchecked.
            this.currentScreen.getBottomBar().setChecked(false); 

    	}
        this.currentScreen.show();
    }
    
    /**
     * Shuts down the UI framework when the application is removed.
     */
    public void onRemoved() {

        UIManager.shutdown();
    }

    public void initDesktopStyles() {

        // Loads the base style sheet when the desktop is set up.
        UIManager.loadStyleSheet("style.css");
    }

	/**
	 * инициализация контента дисплея приложения<br>
	 */
	public void initDesktopContent(Desktop desktop) {
		
		// Registers this instance so screen commands are delivered to onMessage.
		UIManager.getInstance().setListener(this);
		
	}
	
    /**
     * Resets styles, reloads the base sheet, and then applies a one-rule sheet for text size: 2
     * gives medium, 3 gives large, anything else small. An IOException is printed and the method
     * returns.
     */
    public void setFontSize(){
		InputStream s;
		try {
			
			UIManager.resetStyles();
			
			System.out.println(RecordStoreManager.instance.fontSize);
			if(RecordStoreManager.instance.fontSize==2)
			
				s=new ByteArrayInputStream("text{font-size:medium}".getBytes());

	        else if(RecordStoreManager.instance.fontSize==3)
		
				s=new ByteArrayInputStream("text{font-size:large}".getBytes());
		
	        else
			
				s=new ByteArrayInputStream("text{font-size:small}".getBytes());
		
	        // The base sheet is loaded before the size rule because resetStyles has discarded the
	        // earlier styles.
	        UIManager.loadStyleSheet("style.css");
	        UIManager.loadStyles(s);
	        
	        s.close();
			
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
    	
    }
   
}
