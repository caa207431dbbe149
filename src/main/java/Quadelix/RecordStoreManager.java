/*
 * Keeps the app settings and the agent, user, terminal and message lists, and stores each in its
 * own RMS record store. The stores are DBsettings, DBAgents, DBUsers, DBTerminals and DBMessages,
 * and records are written with DataOutputStream. Most operations open the named store into the
 * shared store field, read or write, then close it. The current field is shared working state:
 * loaders and add methods fill it, and the encode and decode helpers read and write it. The update
 * methods and the message edit and delete methods therefore need the caller to set it first. The
 * in-memory lists live in the Node base under keys such as "Agents", through retain, release,
 * reset and propagate. Storage failures are swallowed.
 */
package Quadelix;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.Linkable;
import unnamed.Node;
import unnamed.Property;

public final class RecordStoreManager extends Node
{

    /**
     * Single shared instance, built when the class loads.
     */
    public static RecordStoreManager instance  = new RecordStoreManager();


    /**
     * Holds only the store most recently opened by openStore, so two stores are never worked on
     * through this field at once.
     */
    private RecordStore store;

    //Settings
    public String login = null, passwordHash = null;
    /**
     * Written and read back by the settings encoding, between aboutText and pin.
     */
    private String locale = "j";
    public String pin = "-1";
    /**
     * Reported to the base as the "maxr" property and persisted in settings.
     */
    public int pageSize = 100;
    public String balance = "0";
    /**
     * Default text, replaced by the stored value once loadSettings decodes a settings record.
     */
    public String aboutText = "Acme\u2122 Java Manager <br/> OOO \u201cAcme\u201D <br/>\u0412\u0441\u0435 \u043F\u0440\u0430\u0432\u0430 \u0437\u0430\u0449\u0438\u0449\u0435\u043D\u044B.<br/>\u041F\u043E \u0432\u0441\u0435\u043C \u0432\u043E\u043F\u0440\u043E\u0441\u0430\u043C \u043E\u0431\u0440\u0430\u0449\u0430\u0442\u044C\u0441\u044F \u043F\u043E \u0442\u0435\u043B\u0435\u0444\u043E\u043D\u0443:(00) 555-01-00";
    /**
     * Working record that the encode and decode helpers act on; loaders reset it to null after
     * each record.
     */
    public AgentRecord current;
    /**
     * Persisted in settings between pageSize and fontSize.
     */
    int mode = 1;
    public int fontSize = 2;


    /**
     * Supplies values for three property names and returns null for any other name.
     */
    protected final Object findOverride( String property )
    {
        if ( "maxr".equals( property ) )
            return String.valueOf( pageSize );
        else if ( "login".equals( property ) )
            return login;
        else if ( "pwd".equals( property ) )
            return "<password>";

        return null;

    }


    /**
     * Rebuilds the "Agents" list from every DBAgents record, and deletes any record that does not
     * decode as name, agentId and balance.
     */
    public final void loadAgents()
    {
        try
        {
            openStore( "DBAgents" );
            // No filter and no comparator, so records come in the store's own order; keepUpdated
            // is true.
            RecordEnumeration records = store.enumerateRecords( null, null, true );
            while ( records.hasNextElement() )
            {
                int recordId = records.nextRecordId();
                byte[] data = store.getRecord( recordId );
                current = new AgentRecord();
                // Keeping the RMS record id lets updateAgent and applyBalances overwrite this same
                // record later.
                current.recordId = recordId;
                if ( decodeAgent( data ) )
                    retain( "Agents", current );
                else
                    store.deleteRecord( recordId );
                // Cleared so later code does not mistake the last loaded agent for a selected one.
                current = null;
            }
            closeStore();
        }
        catch ( Exception e )
        {
        }
    }

    /**
     * Returns true when DBsettings holds a record, false when it is empty or opening fails.
     * decodeSettings's result is not checked, so a record that fails partway still yields true,
     * with the fields read so far already overwritten.
     */
    public final boolean loadSettings()
    {
        try
        {
            openStore( "DBsettings" );
            if ( store.getNumRecords() > 0 )
            {
                // Settings always live in record 1, the id RMS gives the first record added to a
                // fresh store, which saveSettings relies on.
                byte[] data = store.getRecord( 1 );
                decodeSettings( data );
            }
            else
            {
                closeStore();
                return false;
            }
            closeStore();
            return true;
        }
        catch ( Exception e )
        {
            return false;
        }
    }

    /**
     * Close failures are ignored, so callers never see an error from closing.
     */
    private void closeStore()
    {
        try
        {
            store.closeRecordStore();
        }
        catch ( RecordStoreException e )
        {
        }
    }

    /**
     * Writes the settings as a single record: record 1 is overwritten if any record exists,
     * otherwise a new record is added, which becomes id 1 in a fresh store.
     */
    public final void saveSettings()
    {
        try
        {
            openStore( "DBsettings" );
            byte[] data = encodeSettings();

            if ( store.getNumRecords() > 0 )
            {
                store.setRecord( 1, data, 0, data.length );
            }
            else
            {
                store.addRecord( data, 0, data.length );
            }

            closeStore();
        }
        catch ( RecordStoreException e )
        {
        }
    }

    /**
     * Field order must match decodeSettings exactly, or stored settings no longer read back.
     * writeUTF rejects null, so login and passwordHash must be set first. Returns null if writing
     * fails.
     */
    private byte[] encodeSettings()
    {
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        DataOutputStream dataoutputstream = new DataOutputStream( bytearrayoutputstream );
        try
        {
            dataoutputstream.writeUTF( login );
            dataoutputstream.writeUTF( passwordHash );
            dataoutputstream.writeUTF( aboutText );
            dataoutputstream.writeUTF( locale );
            dataoutputstream.writeUTF( pin );
            dataoutputstream.writeInt( pageSize );
            dataoutputstream.writeInt( mode );
            dataoutputstream.writeInt( fontSize );
            return bytearrayoutputstream.toByteArray();
        }
        catch ( Exception e )
        {
            return null;
        }
    }

    /**
     * Reads the fields in the order encodeSettings writes them. A short or corrupt buffer returns
     * false, and the fields read before the failure keep their new values.
     */
    private boolean decodeSettings( byte binbuff[] )
    {
        ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream( binbuff );
        DataInputStream datainputstream = new DataInputStream( bytearrayinputstream );
        try
        {
            login = datainputstream.readUTF();
            passwordHash = datainputstream.readUTF();
            aboutText = datainputstream.readUTF();
            locale = datainputstream.readUTF();
            pin = datainputstream.readUTF();
            pageSize = datainputstream.readInt();
            mode = datainputstream.readInt();
            fontSize = datainputstream.readInt();
            return true;
        }
        catch ( Exception e )
        {
            return false;
        }
    }

    /**
     * Opens the named store and creates it if absent; on failure store keeps whatever it referred
     * to before.
     */
    private void openStore( String s )
    {
        try
        {
            store = RecordStore.openRecordStore( s, true );
        }
        catch ( RecordStoreException rsexception )
        {
        }
    }

    /**
     * Deletes the named store only if it appears in the listing, so an unknown name does nothing;
     * deletion errors are ignored.
     */
    public static void deleteStore( String name )
    {
        String names[];
        // listRecordStores returns null when the suite owns no stores, which skips the loop.
        if ( ( names = RecordStore.listRecordStores() ) != null )
            for ( int i = names.length - 1; i >= 0; i-- )
                if ( names[i].equals( name ) )
                    try
                    {
                        RecordStore.deleteRecordStore( name );
                    }
                    catch ( RecordStoreException recordstoreexception )
                    {
                    }
    }

    /**
     * Builds a comma-separated list of agent ids in list order; for example, agents "7" and "12"
     * give "7,12", and no agents give an empty string.
     */
    public final String agentIdList()
    {
        StringBuffer sb = new StringBuffer();
        if ( getIntValue( "Agents" ) > 0 )
        {
            Property list = getEntry( "Agents" );
            for ( Linkable elem = list.first(); elem != null; elem = elem.getNext() )
            {
                sb.append( ( ( AgentRecord ) elem ).agentId ).append( "," );
            }
        }
        // drop the trailing separator
        if ( sb.length() > 0 )
            sb.deleteCharAt( sb.length() - 1 );
        return sb.toString();
    }

    public final void refreshList( String key )
    {
        propagate( key );
    }

    /**
     * Each agent whose agentId is a key in h gets that value as its balance, is notified of the
     * change, and is written back to its DBAgents record. The key is removed from h, so afterwards
     * h holds only ids that matched no agent. For example, h {"7"="10.5", "99"="3"} with agent 7
     * present updates agent 7 and leaves only "99".
     */
    public final void applyBalances( Hashtable h )
    {
        Property list = getEntry( "Agents" );
        for ( Linkable elem = list.first(); elem != null; elem = elem.getNext() )
        {
            current = ( AgentRecord ) elem;
            Object bal;
            if ( ( bal = h.get( current.agentId ) ) != null )
            {
                current.balance = bal.toString();
                current.notifyChanged( "balance" );
                // Because the key is removed, a second agent with the same agentId is not updated.
                h.remove( current.agentId );
                try
                {
                    openStore( "DBAgents" );
                    byte[] b = encodeAgent();
                    // Writes to the record id kept when the agent was loaded or saved.
                    store.setRecord( current.recordId, b, 0, b.length );
                    closeStore();
                }
                catch ( Exception e )
                {
                }
            }

        }
        // Cleared so later code does not treat the last visited agent as selected.
        current = null;
    }

    /**
     * Always rounds to two decimals and ignores the second argument. 3.14159 becomes 314.159 + 0.5
     * = 314.659, which truncates to 314 and gives 3.14. The cast truncates toward zero, so -1.234
     * becomes -122.9, then -122, giving -1.22.
     */
    public static String roundAmount( double d, int amountsDigitsAfterComma )
    {
        return String.valueOf( ( ( int ) ( d * 100.0 + 0.5 ) ) / 100.0 );
    }

    /**
     * With saveFlag the agent is appended to DBAgents and its record id kept in recordId.
     * Without it, the agent exists only in the list.
     */
    public final void addAgent( String agentId, String name, String balance, boolean saveFlag )
    {
        current = new AgentRecord();
        current.name = name;
        current.agentId = agentId;
        current.balance = balance;
        if ( saveFlag )
        {
            // Encoded before the store is opened; a null field makes b null, and b.length then
            // throws inside the try, so nothing is saved.
            byte[] b = encodeAgent();
            try
            {
                openStore( "DBAgents" );
                current.recordId = store.addRecord( b, 0, b.length );
                closeStore();
            }
            catch ( Exception e )
            {
            }
        }
        retain( "Agents", current );
        // Signals the "AgentsCount" key after the list grows; the user and terminal adds do not do
        // this.
        propagate( "AgentsCount" );
    }

    /**
     * Memory only: DBAgents is not touched. type must be a decimal integer, because parseInt
     * throws before anything is added.
     */
    public final void addAgentWithType( String agentId, String name, String balance, String type )
    {
        current = new AgentRecord();
        current.name = name;
        current.agentId = agentId;
        current.balance = balance;
        // Parsed before retain, so a non-numeric type adds nothing to the list.
        current.type = Integer.parseInt( type );
        retain( "Agents", current );
        propagate( "AgentsCount" );
    }

    /**
     * role is kept in the balance field and terminal in type. Saved users go to DBUsers together
     * with type.
     */
    public final void addUser( String agentId, String name, String role, int terminal, boolean saveFlag )
    {
        current = new AgentRecord();
        current.name = name;
        current.agentId = agentId;
        current.balance = role;
        current.type = terminal;
        if ( saveFlag )
        {
            byte[] b = encodeUser();
            try
            {
                openStore( "DBUsers" );
                current.recordId = store.addRecord( b, 0, b.length );
                closeStore();
            }
            catch ( Exception e )
            {
            }
        }
        // With saveFlag false, recordId is left as AgentRecord's default.
        retain( "Users", current );
    }

    /**
     * Terminals carry name, agentId and type only; balance stays unset. With saveFlag the record
     * is appended to DBTerminals and its id is kept in recordId.
     */
    public final void addTerminal( String agentId, String name, int type, boolean saveFlag )
    {
        current = new AgentRecord();
        current.name = name;
        current.agentId = agentId;
        current.type = type;
        if ( saveFlag )
        {
            byte[] b = encodeTerminal();
            try
            {
                openStore( "DBTerminals" );
                current.recordId = store.addRecord( b, 0, b.length );
                closeStore();
            }
            catch ( Exception e )
            {
            }
        }
        retain( "Terminals", current );
    }

    /**
     * Edits the record in current, which the caller must have set. With saveFlag, current.recordId
     * must be that record's DBAgents id.
     */
    final void updateAgent( String agentId, String name, String balance, boolean saveFlag )
    {
        current.name = name;
        current.agentId = agentId;
        current.balance = balance;
        if ( saveFlag )
        {
            byte[] b = encodeAgent();
            try
            {
                openStore( "DBAgents" );
                store.setRecord( this.current.recordId, b, 0, b.length );
                closeStore();
            }
            catch ( Exception e )
            {
            }
        }
        // Releasing and retaining the same record re-registers the edited entry with the "Agents"
        // list before reset is applied to that key.
        release( "Agents", current );
        retain( "Agents", current );
        reset( "Agents", 0 );

    }

    /**
     * Same scheme as updateAgent for the "Users" list: role goes into balance and terminal into
     * type, and with saveFlag current.recordId must be a DBUsers id.
     */
    final void updateUser( String agentId, String name, String role, int terminal, boolean saveFlag )
    {
        current.name = name;
        current.agentId = agentId;
        current.balance = role;
        current.type = terminal;
        if ( saveFlag )
        {
            byte[] b = encodeUser();
            try
            {
                openStore( "DBUsers" );
                store.setRecord( this.current.recordId, b, 0, b.length );
                closeStore();
            }
            catch ( Exception e )
            {
            }

        }
        release( "Users", current );
        retain( "Users", current );
        reset( "Users", 0 );

    }

    /**
     * Same scheme as updateAgent for the "Terminals" list; ag and this.current refer to the same
     * record, so the write uses its DBTerminals id.
     */
    final void updateTerminal( String agentId, String name, int type, boolean saveFlag )
    {
        AgentRecord ag = current;
        ag.name = name;
        ag.agentId = agentId;
        ag.type = type;
        if ( saveFlag )
        {
            byte[] b = encodeTerminal();
            try
            {
                openStore( "DBTerminals" );
                store.setRecord( this.current.recordId, b, 0, b.length );
                closeStore();
            }
            catch ( Exception e )
            {
            }
        }
        release( "Terminals", ag );
        retain( "Terminals", ag );
        reset( "Terminals", 0 );

    }

    /**
     * Same scheme as loadAgents: record ids go to recordId, and undecodable records are deleted.
     */
    public final void loadUsers()
    {
        try
        {
            openStore( "DBUsers" );
            RecordEnumeration records = store.enumerateRecords( null, null, true );
            while ( records.hasNextElement() )
            {
                int recordId = records.nextRecordId();
                byte[] data = store.getRecord( recordId );
                current = new AgentRecord();
                current.recordId = recordId;
                if ( decodeUser( data ) )
                    retain( "Users", current );
                else
                    store.deleteRecord( recordId );
                current = null;
            }
            closeStore();
        }
        catch ( Exception e )
        {
        }
    }

    /**
     * Same scheme as loadAgents: record ids go to recordId, and undecodable records are deleted.
     */
    public final void loadTerminals()
    {
        try
        {
            openStore( "DBTerminals" );
            RecordEnumeration records = store.enumerateRecords( null, null, true );
            while ( records.hasNextElement() )
            {
                int recordId = records.nextRecordId();
                byte[] data = store.getRecord( recordId );
                current = new AgentRecord();
                current.recordId = recordId;
                if ( decodeTerminal( data ) )
                    retain( "Terminals", current );
                else
                    store.deleteRecord( recordId );
                current = null;
            }
            closeStore();
        }
        catch ( Exception e )
        {
        }
    }

    /**
     * Layout is name, agentId, balance, matching decodeAgent. Returns null when any of these is
     * null, since writeUTF rejects null.
     */
    private byte[] encodeAgent()
    {
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        DataOutputStream dataoutputstream = new DataOutputStream( bytearrayoutputstream );
        try
        {
            dataoutputstream.writeUTF( current.name );
            dataoutputstream.writeUTF( current.agentId );
            dataoutputstream.writeUTF( current.balance );
            return bytearrayoutputstream.toByteArray();
        }
        catch ( Exception e )
        {
            return null;
        }
    }

    /**
     * Layout is name, agentId, balance (the role), then type as an int, matching decodeUser.
     */
    private byte[] encodeUser()
    {
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        DataOutputStream dataoutputstream = new DataOutputStream( bytearrayoutputstream );
        try
        {
            dataoutputstream.writeUTF( current.name );
            dataoutputstream.writeUTF( current.agentId );
            dataoutputstream.writeUTF( current.balance );
            dataoutputstream.writeInt( current.type );
            return bytearrayoutputstream.toByteArray();
        }
        catch ( Exception e )
        {
            return null;
        }
    }

    /**
     * Layout is name, agentId, then type as an int, with no balance, matching decodeTerminal.
     */
    private byte[] encodeTerminal()
    {
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        DataOutputStream dataoutputstream = new DataOutputStream( bytearrayoutputstream );
        try
        {
            dataoutputstream.writeUTF( current.name );
            dataoutputstream.writeUTF( current.agentId );
            dataoutputstream.writeInt( current.type );
            return bytearrayoutputstream.toByteArray();
        }
        catch ( Exception e )
        {
            return null;
        }
    }

    /**
     * Fills current in encodeUser's order. On failure current is left partly filled, but loadUsers
     * then discards it and deletes the record.
     */
    private boolean decodeUser( byte binbuff[] )
    {
        ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream( binbuff );
        DataInputStream datainputstream = new DataInputStream( bytearrayinputstream );
        try
        {
            current.name = datainputstream.readUTF();
            current.agentId = datainputstream.readUTF();
            current.balance = datainputstream.readUTF();
            current.type = datainputstream.readInt();
            return true;
        }
        catch ( Exception e )
        {
            return false;
        }
    }

    /**
     * Fills current in encodeTerminal's order; bytes after the type int are ignored.
     */
    private boolean decodeTerminal( byte binbuff[] )
    {
        ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream( binbuff );
        DataInputStream datainputstream = new DataInputStream( bytearrayinputstream );
        try
        {
            current.name = datainputstream.readUTF();
            current.agentId = datainputstream.readUTF();
            current.type = datainputstream.readInt();
            return true;
        }
        catch ( Exception e )
        {
            return false;
        }
    }

    /**
     * Fills current in encodeAgent's order; a record with too few fields returns false and is
     * deleted by loadAgents.
     */
    private boolean decodeAgent( byte binbuff[] )
    {
        ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream( binbuff );
        DataInputStream datainputstream = new DataInputStream( bytearrayinputstream );
        try
        {
            current.name = datainputstream.readUTF();
            current.agentId = datainputstream.readUTF();
            current.balance = datainputstream.readUTF();
            return true;
        }
        catch ( Exception e )
        {
            return false;
        }
    }

    /**
     * A non-null text installs a name-prefix filter on the "Agents" list and null removes it. Only
     * names are lower-cased before comparison, so the text needs to be lower case to match
     * mixed-case names.
     */
    public final void filterAgents( String text )
    {
        if ( text != null )
            setBinding( "Agents", new NameStartsWithFilter( RecordStoreManager.this, text ) );
        else
            setBinding("Agents",null);
    }

    /**
     * Same scheme as loadAgents for DBMessages into the "Messages" list; undecodable records are
     * deleted.
     */
    final void loadMessages()
    {
        try
        {
            openStore( "DBMessages" );
            RecordEnumeration records = store.enumerateRecords( null, null, true );
            while ( records.hasNextElement() )
            {
                int recordId = records.nextRecordId();
                byte[] data = store.getRecord( recordId );
                current = new AgentRecord();
                current.recordId = recordId;
                if ( decodeMessage( data ) )
                    retain( "Messages", current );
                else
                    store.deleteRecord( recordId );
                current = null;
            }
            closeStore();
        }
        catch ( Exception e )
        {
        }
    }

    /**
     * Removes current from the "Messages" list and deletes its DBMessages record. The list entry
     * goes first, so it is gone even if the record deletion fails.
     */
    public final void deleteMessage()
    {
        try
        {
            openStore( "DBMessages" );
            release( "Messages", current );
            this.store.deleteRecord( current.recordId );
            closeStore();
        }
        catch ( Exception e )
        {
        }
        // Runs outside the try, so the list is refreshed even when the store work failed.
        refreshList( "Messages" );
    }

    /**
     * current.recordId must be a DBMessages record id.
     */
    public final void updateMessage()
    {
        byte[] b = encodeMessage();
        try
        {
            openStore( "DBMessages" );
            this.store.setRecord( current.recordId, b, 0, b.length );
            closeStore();
        }
        catch ( Exception e )
        {
        }
    }

    /**
     * Stores a new message with the header in name, the body in balance and type 0. It is appended
     * to DBMessages, kept in the "Messages" list, and the store is then trimmed.
     */
    public final void addMessage( String header, String body )
    {
        current = new AgentRecord();
        current.type = 0;
        current.name = header;
        current.balance = body;
        byte[] b = encodeMessage();
        try
        {
            openStore( "DBMessages" );
            int recordId = store.addRecord( b, 0, b.length );
            current.recordId = recordId;
            retain( "Messages", current );
            // trim the store down to 50 records
            int count = store.getNumRecords();
            if ( count > 50 )
            {
                // count becomes the surplus. For example, 53 records give 3 deletions, the oldest
                // (lowest record ids) first, since the enumeration order is not defined.
                count -= 50;
                // Ids that are already gone throw InvalidRecordIDException, which is caught
                // without counting, so the loop moves on to the next id. For example, with ids 1
                // to 3 deleted earlier, a surplus of 1 removes id 4.
                for ( recordId = 1; count != 0; recordId++ )
                {
                    try
                    {
                        store.deleteRecord( recordId );
                        count--;
                        // Drops the matching list entry as well, so the "Messages" list and the
                        // store hold the same messages.
                        for ( Linkable elem = getEntry( "Messages" ).first(); elem != null; elem = elem.getNext() )
                            if ( ( ( AgentRecord ) elem ).recordId == recordId )
                            {
                                release( "Messages", ( AgentRecord ) elem );
                                break;
                            }
                    }
                    catch ( InvalidRecordIDException e )
                    {
                    }
                }
            }
            closeStore();
        }
        catch ( Exception e )
        {
        }
    }

    /**
     * Reads name, balance and type in encodeMessage's order; agentId is not stored, so loaded
     * messages leave it unset.
     */
    private boolean decodeMessage( byte binbuff[] )
    {
        ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream( binbuff );
        DataInputStream datainputstream = new DataInputStream( bytearrayinputstream );
        try
        {
            current.name = datainputstream.readUTF();
            current.balance = datainputstream.readUTF();
            current.type = datainputstream.readInt();
            return true;
        }
        catch ( Exception e )
        {
            return false;
        }
    }

    /**
     * Layout is name (header), balance (body), then type as an int.
     */
    private byte[] encodeMessage()
    {
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        DataOutputStream dataoutputstream = new DataOutputStream( bytearrayoutputstream );
        try
        {
            dataoutputstream.writeUTF( current.name );
            dataoutputstream.writeUTF( current.balance );
            dataoutputstream.writeInt( current.type );
            return bytearrayoutputstream.toByteArray();
        }
        catch ( Exception e )
        {
            return null;
        }
    }
}
