/*
 * Holds process-wide state in the Application object, which other classes reach by casting
 * getApplicationContext(). It keeps the init state, the items being edited or viewed, the running
 * VPN service and its state, a URI waiting to be imported, and the current hosts. Apart from plain
 * getters and setters, the only work is in saveConfiguration, which calls the native savefile.
 */
package com.norvavel.postern;

import android.app.Application;
import android.net.Uri;

public class PosternApp extends Application 
{
    /**
     * Values for state; NetworkBroadcast pushes DNS only while the state is POSTERN_S_HAS_INIT.
     */
    public static final int POSTERN_S_NONE 		= 0;
    public static final int POSTERN_S_HAS_INIT 	= 1;

    public static final int RULE_EDIT_S_NONE = 0;
    public static final int RULE_EDIT_S_NEW  = 1;
    public static final int RULE_EDIT_S_EDIT = 2;

    /**
     * Values for vpnState: the service sets STARTED when the interface is established, STOPPED
     * when it stops, and NONE in onDestroy.
     */
    public static final int VPN_S_NONE = 0;
    public static final int VPN_S_STARTED = 1;
    public static final int VPN_S_STOPPED = 2;

    private int 		  state = POSTERN_S_NONE;
    private ProxyChain 	  currEditPC = null;
    private ProxyGroup	  currEditPG = null;
    private RuleGroup	  currRule = null;
    private SnifferTrace  trace = null;
    private PosternVpnService      vpnService = null;
    /**
     * A URI set here is imported by ImportFragment.onStart, which then resets it to null.
     */
    private Uri           currUri = null;
    private Hosts         hosts = null;
    private SnifferTrace.SnifferRecord record;
    private SnifferTrace.SnifferConn   conn;
    /**
     * Tells which of record and conn is current: true after setCurrSnifferRecord, false after
     * setCurrSnifferConn.
     */
    private boolean 	  snifferViewRecord;

    private int ruleEditState;
    private int ruleEditID;

    private int vpnState = VPN_S_NONE;

    public static final String MSG_UPDATE_DRAWER = "com.norvavel.postern.UPDATE_DRAWER";

    public int getState()
    {
        return state;
    }

    public void setState(int state)
    {
        this.state = state;
    }

    public ProxyChain getCurrEditPC()
    {
        return currEditPC;
    }

    public void setCurrEditPC(ProxyChain pc)
    {
        this.currEditPC = pc;
    }

    public ProxyGroup getCurrEditPG() 
    {
        return currEditPG;
    }
    
    public void setCurrEditPG(ProxyGroup pg)
    {
        this.currEditPG = pg;
    }

    public RuleGroup getCurrEditRule()
    {
        return this.currRule;
    }

    public void setCurrEditRule(RuleGroup rg)
    {
        this.currRule = rg;
    }

    /**
     * The record and conn setters exclude each other: each one clears the other field and sets
     * snifferViewRecord to match.
     */
    public void setCurrSnifferRecord(SnifferTrace.SnifferRecord record)
    {
        this.record = record;
        this.conn = null;
        this.snifferViewRecord = true;
    }

    public void setCurrSnifferConn(SnifferTrace.SnifferConn conn)
    {
        this.conn = conn;
        this.record = null;
        this.snifferViewRecord = false;
    }

    public SnifferTrace.SnifferRecord getCurrSnifferRecord()
    {
        return this.record;
    }

    public SnifferTrace.SnifferConn getCurrSnifferConn()
    {
        return this.conn;
    }


    public boolean getIsSnifferRecord()
    {
        return snifferViewRecord;
    }

    public void setCurrSnifferTrace(SnifferTrace trace)
    {
        this.trace = trace;
    }

    public SnifferTrace getCurrSnifferTrace()
    {
        return this.trace;
    }

    public void setVpnService(PosternVpnService vpnService)
    {
        this.vpnService = vpnService;
    }

    public PosternVpnService getVpnService()
    {
        return this.vpnService;
    }

    /**
     * Stores an edit mode from the RULE_EDIT_S_ constants together with an id; the two fields are
     * only ever written together, here.
     */
    public void setRuleEdit(int state, int id)
    {
        ruleEditState = state;
        ruleEditID 	  = id;
    }

    public int getRuleEditState()
    {
        return ruleEditState;
    }

    public int getRuleEditID()
    {
        return ruleEditID;
    }

    public int getVpnState() {
        return vpnState;
    }

    public void setVpnState(int vpnState) {
        this.vpnState = vpnState;
    }

    private native int savefile();

    public void saveConfiguration() 
    {
        savefile();
    }

    public void setCurrUri(Uri uri) {
        this.currUri = uri;
    }

    public Uri getCurrUri() {
        return this.currUri;
    }

    public void setCurrHosts(Hosts hosts) {
            this.hosts = hosts;
        }

    public Hosts getCurrHosts() {
        return this.hosts;
    }
}
