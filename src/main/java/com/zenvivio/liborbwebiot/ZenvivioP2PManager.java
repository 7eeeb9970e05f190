/*
 * Keeps per-device P2P tunnel managers and host managers in process-wide maps, and lets concurrent
 * requests for the same device and type share one connect attempt. Callers take the singleton and
 * call CreateP2PManagerFromID, which either answers at once with a mapped tunnel or starts
 * StartConnectHost and parks the caller's listener in mOnGoingP2PManagerList until the single
 * result arrives. Type 9 managers live in mTunnelListHigh and every other type in
 * mTunnelListNormal, and a successful type 9 connect also starts a type 6 tunnel with no listener.
 * Host managers are kept apart by sid. Extra ports are mapped on an AsyncTask bounded by a
 * five-second timer.
 */
package com.zenvivio.liborbwebiot;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.util.Log;

import com.zenvivio.m2m.P2PHostManager;
import com.zenvivio.m2m.P2PManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ZenvivioP2PManager {
    /**
     * Created lazily by getInstance; the constructor is public, so any instance built directly has
     * its own separate maps.
     */
    private static ZenvivioP2PManager instance = null;
    /**
     * Copied once from ZenvivioIOTManager.DEBUG when this class initialises, so later changes to
     * that flag are not seen here.
     */
    public static boolean DEBUG = ZenvivioIOTManager.DEBUG;

    private final String TAG = "OrbwebP2PManager";
    /**
     * Holds the managers whose type is 9, keyed by sid; putP2PManager and getP2PManager choose
     * this map only for type 9.
     */
    private HashMap<String, P2PManager> mTunnelListHigh;
    /**
     * Holds the managers of every type other than 9 under the same sid key, so a sid has at most
     * one manager here whatever that type is.
     */
    private HashMap<String, P2PManager> mTunnelListNormal;
    /**
     * Keyed by sid followed by the manager's type in decimal, for example sid "abc" with type 9
     * gives "abc9". A key is present only while a StartConnectHost for that manager is
     * outstanding, and its list holds the callers to notify.
     */
    private HashMap<String, List<P2P_OnConnectionReadyListener>> mOnGoingP2PManagerList;
    /**
     * One host manager per sid, filled by CreateP2PHostFromID and emptied by the release methods
     * or a failed onConnect.
     */
    private HashMap<String, P2PHostManager> mP2PHostManagers;

    //-------------------------------------------------------------------------------
    // Interface
    //-------------------------------------------------------------------------------

    public interface P2P_CommonListener {
        /**
         * Gets the outcome of MapPort: true only when a new local port was recorded, and false
         * when the tunnel was not mapped, the mapping failed or the timer ran out.
         */
        void onDone(boolean result);
    }

    public interface P2P_OnConnectionReadyListener {
        /**
         * The result is 0 with a connected manager and -1 with null for no network or bad
         * arguments. The authenticating overload gives -3 for a refused login, and otherwise the
         * failure code the connect reported.
         */
        void onConnect(int result, P2PManager mgr);
    }

    public interface P2PHost_OnEventListener {
        /**
         * A result of 0 means the host started; any other value also drops the manager from
         * mP2PHostManagers.
         */
        void onConnect(int result);
        void onClientInComing(int status, String clientip, String clientinfo);
        void onMsg(String EventCode);
    }

    /**
     * Returns true only when the system reports an active network that is connected; no server is
     * contacted.
     */
    public static boolean checkNetwork(Context mContext) {
        boolean bRet = false;

        // check internet, to make sure that we have internet access or not
        ConnectivityManager mCM = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = mCM.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            bRet = true;
        }

        return bRet;
    }

    /**
     * Lazy singleton; the first call creates the instance with empty maps.
     */
    public static ZenvivioP2PManager getInstance() {
        if (instance == null) {
            instance = new ZenvivioP2PManager();
        }
        return instance;
    }

    public ZenvivioP2PManager() {
        mTunnelListHigh = new HashMap<String, P2PManager>();
        mTunnelListNormal = new HashMap<String, P2PManager>();
        mOnGoingP2PManagerList = new HashMap<String, List<P2P_OnConnectionReadyListener>>();
        mP2PHostManagers = new HashMap<String, P2PHostManager>();
    }


    /**
     * Works like the seven-argument overload, but every tunnel it connects must pass CGI_Auth with
     * account and password before any waiting listener is told. It also makes sure the port list
     * holds 9001, the remote port the login is sent through.
     */
    public synchronized void CreateP2PManagerFromID(final Context ctx, final String sid,
                                                    final int p2ptype,
                                                    final String rdzServer, final List<Integer> remotePortList,
                                                    final P2P_OnConnectionReadyListener listener,
                                                    final P2PManager.P2P_OnConnectionLostListener ConnLostListener,
                                                    final String account, final String password ) {
        if (DEBUG) Log.v(TAG, "CreateP2PManagerFromID " + sid);


        // Reported on the caller's thread before any manager is created or looked up.
        if (!checkNetwork(ctx)) {
            // ---- no network ----
            if (listener != null) listener.onConnect(-1, null);
            return;
        }

        // Rejects a missing sid, a negative type, a missing rendezvous server or an empty port
        // list, and tells the listener -1 with no manager.
        if (sid == null || p2ptype < 0 || rdzServer == null || remotePortList == null ||
                remotePortList.isEmpty() == true) {
            Log.v(TAG, "CreateP2PManagerFromID Invalid parameters???");
            if (listener != null) listener.onConnect(-1, null);
            return;
        }

        // This adds 9001 to the caller's own list, so that list must accept add(); the same list
        // also goes to the P2PManager and to the type 6 follow-up.
        if (!remotePortList.contains(9001)) {
            Log.v(TAG,"Add 9001 port");
            remotePortList.add(9001);
        }

        // A mapped type 6 manager wins even when type 9 is asked for. For example, with p2ptype 9
        // and a mapped type 6 tunnel, the listener gets 0 with the type 6 manager. For any type
        // other than 9, the normal-map slot is reused whether it is mapped or not.
        P2PManager mgr = getP2PManager(sid, 6);
        if ((mgr == null || (mgr != null && !mgr.isPortMapped())) &&
                p2ptype == 9) {
            mgr = getP2PManager(sid, 9);
        }
        // The new manager is stored before the connect starts, so a call that arrives in the
        // meantime finds it and joins the waiting list instead of creating a second one.
        if (mgr == null) {
            if (DEBUG) Log.v(TAG, "NEW_P2PManager" + p2ptype + " " + sid);
            mgr = new P2PManager(ctx.getApplicationContext(), sid,
                    p2ptype, // P2P_Type
                    rdzServer, // rdzCoordinatorServer
                    remotePortList,
                    ConnLostListener);

            putP2PManager(sid, p2ptype, mgr);
        }

        // The tunnel is already up: the lost-connection listener is replaced with this caller's
        // and the result comes back at once.
        if (mgr.isPortMapped()) {
            if (DEBUG)
                Log.v(TAG, "CreateP2PManagerFromSID connected:" + sid);
            mgr.mP2P_OnConnectionLostListener = ConnLostListener;
            if (listener != null) listener.onConnect(0, mgr);
        } else {

            // Built from the manager's own type, which is 6 rather than the requested 9 when a
            // type 6 manager was picked up above.
            final String onGoingP2PManagerListId = sid + String.valueOf(mgr.getCurrentP2PType());

            // ---- connect to host ----
            if (DEBUG)
                Log.v(TAG, "onGoingP2PManagerList.get:" + onGoingP2PManagerListId);
            List<P2P_OnConnectionReadyListener> onGoingP2PManagerList = mOnGoingP2PManagerList.get(onGoingP2PManagerListId);
            // Only the first caller for this key starts a connect; its listener becomes the first
            // entry of the waiting list.
            if (onGoingP2PManagerList == null) {
                if (DEBUG)
                    Log.v(TAG, "CreateP2PManagerFromSID StartConnectHost: " + sid);
                onGoingP2PManagerList = new ArrayList<P2P_OnConnectionReadyListener>();
                if (listener != null) onGoingP2PManagerList.add(listener);
                mOnGoingP2PManagerList.put(onGoingP2PManagerListId, onGoingP2PManagerList);
                final P2PManager responseManager = mgr;
                mgr.StartConnectHost(new P2PManager.ConnectResultListener() {
                    @Override
                    public void onConnectComplete(boolean success, HashMap<Integer, Integer> ports, int usr) {
                        if (DEBUG)
                            Log.v(TAG, "CreateP2PManagerFromSID onConnectComplete: " + success);

                        // On success the waiting list stays in place until CGI_Auth answers, so
                        // callers that arrive during the login still join it. The login goes
                        // through the local port mapped for remote port 9001.
                        if (success) {
                            // ---- authenticate over the mapped 9001 port before reporting ----
                            ZenvivioIOTManager.getInstance().CGI_Auth(responseManager.getLocalPort(9001),
                                    responseManager.clientP2PServerID, account, password,
                                    new ZenvivioIOTManager.CGI_AuthListener() {
                                @Override
                                public void onAuthDone(boolean authOk, String msg) {
                                    if (DEBUG)
                                        Log.v(TAG, "onAuthDone:" + authOk + " " + msg);

                                    // A refused manager is dropped first, and the list is taken out
                                    // before the loop, so each waiting listener is called once per
                                    // connect and a retry starts afresh.
                                    if (!authOk) {
                                        removeP2PManagerByID(responseManager.strSID, responseManager.getCurrentP2PType());
                                        responseManager.StopConnectHost(true);
                                    }
                                    List<P2P_OnConnectionReadyListener> onGoingP2PManagerList = mOnGoingP2PManagerList.remove(onGoingP2PManagerListId);
                                    if (onGoingP2PManagerList != null) {
                                        if (DEBUG)
                                            Log.v(TAG, "onGoingP2PManagerList.remove:" + onGoingP2PManagerListId);
                                        for (P2P_OnConnectionReadyListener lis : onGoingP2PManagerList) {
                                            lis.onConnect(authOk ? 0 : -3, responseManager);
                                        }
                                    }

                                    // The follow-up type 6 tunnel uses the seven-argument overload
                                    // with no listener, so it is not authenticated and nobody is
                                    // told its result.
                                    if (authOk && p2ptype == 9) {
                                        P2PManager mgr = getP2PManager(sid, 6);
                                        if (mgr == null) {
                                            CreateP2PManagerFromID(ctx, sid, 6, rdzServer, remotePortList, null, ConnLostListener);
                                        }
                                    }
                                }
                            });
                        } else {
                            // The failed manager loses its port mappings and is dropped from its
                            // map, so the next call builds a fresh one.
                            removeP2PManagerByID(responseManager.strSID, responseManager.getCurrentP2PType());

                            List<P2P_OnConnectionReadyListener> onGoingP2PManagerList = mOnGoingP2PManagerList.remove(onGoingP2PManagerListId);
                            if (onGoingP2PManagerList != null) {
                                if (DEBUG)
                                    Log.v(TAG, "onGoingP2PManagerList.remove:" + onGoingP2PManagerListId);
                                for (P2P_OnConnectionReadyListener lis : onGoingP2PManagerList) {
                                    // success is false on this branch, so each listener receives
                                    // usr, the code the connect reported.
                                    lis.onConnect(success? 0 : usr, responseManager);
                                }
                            }
                        }
                    }
                });
            } else {
                if (DEBUG)
                    Log.v(TAG, "CreateP2PManagerFromSID connecting:" + sid);
                // A connect for this key is already running, so this listener waits for that
                // connect's result instead of starting another.
                if (listener != null) onGoingP2PManagerList.add(listener);
                mOnGoingP2PManagerList.put(onGoingP2PManagerListId, onGoingP2PManagerList);
            }
        }
    }

    /**
     * Returns a tunnel to sid through the listener, either at once from a mapped manager or when
     * StartConnectHost finishes. The result is 0 on success and the connect's usr code on failure.
     * Unlike the other overload it neither adds port 9001 nor logs in.
     */
    public synchronized void CreateP2PManagerFromID(final Context ctx, final String sid,
                                                    final int p2ptype,
                                                    final String rdzServer, final List<Integer> remotePortList,
                                                    final P2P_OnConnectionReadyListener listener,
                                                    final P2PManager.P2P_OnConnectionLostListener ConnLostListener) {
        Log.v(TAG, "CreateP2PManagerFromID " + p2ptype);

        if (!checkNetwork(ctx)) {
            // ---- no network ----
            if (listener != null) listener.onConnect(-1, null);
            return;
        }

        P2PManager mgr = null;

        if (sid == null || p2ptype < 0 || rdzServer == null || remotePortList == null ||
                remotePortList.isEmpty() == true) {
            Log.v(TAG, "CreateP2PManagerFromID Invalid parameters???");
            if (listener != null) listener.onConnect(-1, null);
            return;
        }

        // ---- search P2P_Type by P2Pmanager Tunnel List ----

        mgr = getP2PManager(sid, 6);
        // Same choice as in the other overload: for example, with p2ptype 9, a type 6 manager that
        // is not yet mapped sends the lookup on to the type 9 map.
        if ((mgr == null || (mgr != null && !mgr.isPortMapped())) &&
                p2ptype == 9) {
            mgr = getP2PManager(sid, 9);
        }

        // ---- not found , generate a new one ----
        if (mgr == null) {
            if (DEBUG) Log.v(TAG, "NEW_P2PManager" + p2ptype + " " + sid);
            mgr = new P2PManager(ctx.getApplicationContext(), sid,
                    p2ptype, // P2P_Type
                    rdzServer, // rdzCoordinatorServer
                    remotePortList,
                    ConnLostListener);

            putP2PManager(sid, p2ptype, mgr);
        }

        // ---- is port mapped to client side (connected) ----
        if (mgr.isPortMapped()) {
            if (DEBUG)
                Log.v(TAG, "CreateP2PManagerFromSID connected:" + mgr.peerRealType + " " + sid);
            mgr.mP2P_OnConnectionLostListener = ConnLostListener;
            if (listener != null) listener.onConnect(0, mgr);
        } else {

            // The key includes the manager's actual type, so requests for the same sid and tunnel
            // share a single connect.
            final String onGoingP2PManagerListId = sid + String.valueOf(mgr.getCurrentP2PType());

            // ---- connect to host ----
            if (DEBUG)
                Log.v(TAG, "onGoingP2PManagerList.get:" + onGoingP2PManagerListId);
            List<P2P_OnConnectionReadyListener> onGoingP2PManagerList = mOnGoingP2PManagerList.get(onGoingP2PManagerListId);
            if (onGoingP2PManagerList == null) {
                if (DEBUG)
                    Log.v(TAG, ">>>CreateP2PManagerFromSID StartConnectHost: " + sid + " " + mgr.getCurrentP2PType());
                onGoingP2PManagerList = new ArrayList<P2P_OnConnectionReadyListener>();
                if (listener != null) onGoingP2PManagerList.add(listener);
                mOnGoingP2PManagerList.put(onGoingP2PManagerListId, onGoingP2PManagerList);
                final P2PManager responseManager = mgr;
                mgr.StartConnectHost(new P2PManager.ConnectResultListener() {
                    @Override
                    public void onConnectComplete(boolean success, HashMap<Integer, Integer> ports, int usr) {
                        if (DEBUG)
                            Log.v(TAG, "<<<CreateP2PManagerFromSID onConnectComplete: " + success);

                        // The logged type comes from getP2PManagerFromID, so it belongs to
                        // whichever mapped manager that method prefers, which may not be
                        // responseManager.
                        if(success)
                        {
                            Log.v(TAG,"Type: "+ZenvivioP2PManager.getInstance().GetClientTunnelConnType(sid));
                        }
                        // A failed manager is dropped and the waiting list is taken out before
                        // listeners are notified, so a retry starts afresh.
                        if (!success) {
                            removeP2PManagerByID(responseManager.strSID, responseManager.getCurrentP2PType());
                        }
                        List<P2P_OnConnectionReadyListener> onGoingP2PManagerList = mOnGoingP2PManagerList.remove(onGoingP2PManagerListId);
                        if (onGoingP2PManagerList != null) {
                            if (DEBUG)
                                Log.v(TAG, "onGoingP2PManagerList.remove:" + onGoingP2PManagerListId);
                            for (P2P_OnConnectionReadyListener lis : onGoingP2PManagerList) {
                                // Each listener waiting on this connect is called once, with 0 or
                                // the connect's usr code, and gets the same manager even on
                                // failure.
                                lis.onConnect(success? 0 : usr, responseManager);
                            }
                        }

                        // After a type 9 tunnel comes up, a type 6 tunnel for the same sid is
                        // started if none is stored; that call has no listener.
                        if (success && p2ptype == 9) {
                            P2PManager mgr = getP2PManager(sid, 6);
                            if (mgr == null) {
                                CreateP2PManagerFromID(ctx, sid, 6, rdzServer, remotePortList, null, ConnLostListener);
                            }
                        }
                    }
                });
            } else {
                if (DEBUG)
                    Log.v(TAG, "---CreateP2PManagerFromSID connecting:" + sid);
                // This listener joins the list of a connect already in flight and is answered when
                // that connect completes.
                if (listener != null) onGoingP2PManagerList.add(listener);
                mOnGoingP2PManagerList.put(onGoingP2PManagerListId, onGoingP2PManagerList);
            }
        }
    }


    /**
     * Starts at most one host manager per sid. If one already exists, the call does nothing:
     * hostKey is ignored, and this listener is neither attached nor called.
     */
    public synchronized void CreateP2PHostFromID(final Context ctx, final String sid, String hostKey,
                                                 final P2PHost_OnEventListener listener) {
        P2PHostManager hostmanager = mP2PHostManagers.get(sid);
        if (hostmanager == null) {
            hostmanager = new P2PHostManager(ctx.getApplicationContext(), sid, hostKey);
            final P2PHostManager hostmanager2 = hostmanager;
            // Stored before StartConnectHost, so a call made before the first event arrives sees
            // it and does nothing.
            mP2PHostManagers.put(sid, hostmanager2);

            hostmanager2.StartConnectHost(new P2PHost_OnEventListener() {
                @Override
                public void onConnect(int result) {
                    // The manager is held from the start so later calls reuse it, and a failed
                    // start or a lost server connection drops it again.
                    if (result != 0 && mP2PHostManagers.get(sid) == hostmanager2) {
                        mP2PHostManagers.remove(sid);
                    }
                    // Each event is passed to listener without a null check, so the caller must
                    // supply a listener.
                    listener.onConnect(result);
                }

                @Override
                public void onClientInComing(int status, String clientip, String clientinfo) {
                    listener.onClientInComing(status, clientip, clientinfo);
                }

                @Override
                public void onMsg(String EventCode) {
                    listener.onMsg(EventCode);
                }
            });
        }
    }

    /**
     * Stops every host manager, then clears the map after the loop so the map is not changed while
     * its entries are being iterated.
     */
    public synchronized void ReleaseAllP2PHostManager() {
        for (Map.Entry<String, P2PHostManager> entry : mP2PHostManagers.entrySet()) {
            String CID = entry.getKey();
            entry.getValue().StopConnectHost();
            if (DEBUG) Log.v(TAG, "ReleaseAllP2PHostManager " + CID);
        }
        mP2PHostManagers.clear();
    }

    /**
     * A sid with no host manager is ignored; otherwise the manager is stopped and then forgotten.
     */
    public synchronized void ReleaseP2PHostFromID(String sid) {
        P2PHostManager hostmanager = mP2PHostManagers.get(sid);
        if (hostmanager != null) {
            hostmanager.StopConnectHost();
            mP2PHostManagers.remove(sid);
        }
    }


    /**
     * A null manager removes the sid's entry; type 9 selects mTunnelListHigh and any other type
     * selects mTunnelListNormal.
     */
    private void putP2PManager(String sid, int Type, P2PManager mgr) {
        if (DEBUG) Log.v(TAG, "putP2PManager " + sid + " " + Type + " " + mgr);
        if (Type == 9) {
            if (mgr == null) mTunnelListHigh.remove(sid);
            else mTunnelListHigh.put(sid, mgr);
        } else {
            if (mgr == null) mTunnelListNormal.remove(sid);
            else mTunnelListNormal.put(sid, mgr);
        }
    }

    /**
     * Plain lookup without the instance lock; null when no host manager exists for sid.
     */
    public P2PHostManager getP2PHostManager(String sid) {
        if (DEBUG) Log.v(TAG, "getP2PHostManager " + sid);
        P2PHostManager hostmanager = mP2PHostManagers.get(sid);
        return hostmanager;
    }

    /**
     * Any type other than 9 reads mTunnelListNormal, so for example types 3 and 6 return the same
     * entry.
     */
    public P2PManager getP2PManager(String sid, int Type) {
        P2PManager mgr = null;
        if (Type == 9) {
            mgr = mTunnelListHigh.get(sid);
        } else {
            mgr = mTunnelListNormal.get(sid);
        }
        if (DEBUG) Log.v(TAG, "getP2PManager " + sid + " " + Type + " " + (mgr != null));
        return mgr;
    }

    /**
     * Returns the type 6 manager if it is mapped, otherwise the type 9 manager if that one is
     * mapped, and null when neither is.
     */
    public P2PManager getOnLineP2PManager(String sid) {
        P2PManager mgr = getP2PManager(sid, 6);
        if (mgr == null || (mgr != null && !mgr.isPortMapped())) {
            mgr = getP2PManager(sid, 9);
            if (mgr == null || (mgr != null && !mgr.isPortMapped())) {
                mgr = null;
                if (DEBUG) Log.v(TAG, "getOnLineP2PManager: null");
            }
        }
        if (DEBUG && mgr != null) {
            Log.v(TAG, "getOnLineP2PManager:" + sid + " " + mgr.getCurrentP2PType());
        }
        return mgr;
    }

    /**
     * Picks a mapped tunnel in a fixed order: first a high-map manager whose peerRealType is 1,
     * then a normal-map manager, then any high-map manager. For example, if both are mapped and
     * the high one's peerRealType is 2, the normal one is returned. Returns null when neither is
     * mapped.
     */
    public synchronized P2PManager getP2PManagerFromID(String sid) {
        P2PManager P2Pmanager = mTunnelListHigh.get(sid);
        P2PManager P2Pmanager2 = mTunnelListNormal.get(sid);
        P2PManager mgr = null;

        if(P2Pmanager!=null && P2Pmanager.isPortMapped() && P2Pmanager.peerRealType==1)
        {
            mgr = P2Pmanager;
            Log.v(TAG,"GO : Lan");
        }
        else if(P2Pmanager2!=null && P2Pmanager2.isPortMapped())
        {
            mgr = P2Pmanager2;
            Log.v(TAG,"GO : TCP/UDP");
        }
        else if(P2Pmanager!=null && P2Pmanager.isPortMapped())
        {
            mgr = P2Pmanager;
            Log.v(TAG,"GO : RELAY");
        }

        return mgr;
    }

    /**
     * Looks up the manager by Type but removes it from the map chosen by its own current type. It
     * clears its ports without calling StopConnectHost, and it returns true whether or not
     * anything was found.
     */
    public synchronized boolean removeP2PManagerByID(String sid, int Type) {
        P2PManager mgr = getP2PManager(sid, Type);
        if (mgr != null) {
            if (DEBUG) Log.v(TAG, "removeP2PManager " + sid + " " + Type);
            mgr.resetPort();
            putP2PManager((sid), mgr.getCurrentP2PType(), null);
        }
        return true;
    }

    /**
     * Returns null unless getP2PManagerFromID finds a mapped tunnel.
     */
    public synchronized String GetClientTunnelPeerAddress(String sid) {
        P2PManager p2pmgr = getP2PManagerFromID(sid);

        if (p2pmgr != null && p2pmgr.isPortMapped()) {
            return p2pmgr.PeerIP;
        }
        return null;
    }

    /**
     * Returns -1 when no mapped tunnel exists for sid; otherwise returns the chosen manager's
     * peerRealType.
     */
    public synchronized int GetClientTunnelConnType(String sid) {
        P2PManager p2pmgr = getP2PManagerFromID(sid);

        if (p2pmgr != null && p2pmgr.isPortMapped()) {
            return p2pmgr.peerRealType;
        }
        return -1;
    }

    /**
     * Stops and forgets every tunnel, the normal map first; waiting listeners in
     * mOnGoingP2PManagerList are left untouched.
     */
    public synchronized void ReleaseAllP2PManager() {
        if (DEBUG) Log.v(TAG, "ReleaseAllP2PManager ");
        freeP2PManager(mTunnelListNormal);
        freeP2PManager(mTunnelListHigh);
    }

    /**
     * Each manager is stopped first, and the map is cleared only after the loop.
     */
    private void freeP2PManager(HashMap<String, P2PManager> list) {
        for (Map.Entry<String, P2PManager> entry : list.entrySet()) {
            String CID = entry.getKey();
            entry.getValue().StopConnectHost(true);
            if (DEBUG) Log.v(TAG, "releaseAllP2PManager " + CID);
        }
        list.clear();
    }

    /**
     * Unlike removeP2PManagerByID, this stops the connection and does not reset ports; a sid with
     * no manager of that kind is ignored.
     */
    public void freeP2PManager(String sid, int p2pType) {
        if (DEBUG) Log.v(TAG, "freeP2PManager " + p2pType + " " + sid);

        P2PManager mgr = null;

        if (p2pType == 9) {
            mgr = mTunnelListHigh.get(sid);
            if (mgr != null) mTunnelListHigh.remove(sid);
        } else {
            mgr = mTunnelListNormal.get(sid);
            if (mgr != null) mTunnelListNormal.remove(sid);
        }

        if (mgr != null) {
            mgr.StopConnectHost(true);
        }
    }


    /**
     * mgr must not be null. An unmapped tunnel answers false synchronously, and a mapped one hands
     * the work to AsyncMapPort on the shared thread pool.
     */
    public synchronized void MapPort(P2PManager mgr, int newport, P2P_CommonListener l) {
        if (DEBUG) Log.v(TAG, "MapPort  " + newport);
        if (mgr.isPortMapped() == true) {
            new AsyncMapPort(mgr, newport, l).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            if (l != null) l.onDone(false);
        }
    }

    /**
     * Asks the tunnel for a local port for one more remote port and records the pair in
     * mPortMapList; the listener hears the result once, from onPostExecute or from the timer.
     */
    class AsyncMapPort extends AsyncTask<String, Integer, Boolean> {
        private P2PManager mp2p;
        private int mnewport;
        private P2P_CommonListener mlistener;

        public AsyncMapPort(P2PManager mp2p, int newport, P2P_CommonListener l) {
            this.mp2p = mp2p;
            mnewport = newport;
            mlistener = l;
            // The countdown starts when the task is built, which happens just before it is
            // executed. CountDownTimer posts to the constructing thread's Looper, so MapPort has
            // to be called on a thread that has one.
            new CountDownTimer(5000, 5000) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    // This acts only while the task is still running. Cancelling stops
                    // onPostExecute from being called, so the false reported here is the
                    // listener's only answer.
                    if (getStatus() == AsyncTask.Status.RUNNING) {
                        Log.v(TAG, "Async Timeout ");
                        AsyncMapPort.this.cancel(true);
                        if (mlistener != null) mlistener.onDone(false);
                    }
                }
            }.start();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            boolean ret = false;

            // A positive result is the new local port: for example, with mnewport 8080 and a
            // return of 50000, the entry 8080 to 50000 is added. A result of zero or below leaves
            // the map unchanged.
            int newport = mp2p.StartPortMapping(mp2p.clientP2PServerID, mnewport, P2PManager.getLocalPortCount());
            if (newport > 0) {
                mp2p.mPortMapList.put(mnewport, newport);
                ret = true;
            }
            return ret;
        }

        /**
         * This only logs; when the timer has cancelled the task, the listener was already told
         * false.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            Log.v(TAG, "onCancelled ");
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs only for a task that was not cancelled, passing on the true or false from
            // doInBackground.
            super.onPostExecute(result);
            if (mlistener != null) mlistener.onDone(result);
        }

    }

}
