/*
 * Static entry point for the kit; setup must run before the hardware calls. It stores the API key
 * and context, creates the cache directory and both built-in devices, and makes wifi-to-IR the
 * active hardware. The remote and smart-picker creators check the callback, choose a creator task
 * by the type string and return the running AsyncTask, or return null after recording error 15.
 * The web methods hand their arguments to BomWebAPI. The UART methods install a one-shot receive
 * callback on the active hardware, then send a command.
 */
package com.pridaza.IRKit;

import android.content.Context;
import android.os.AsyncTask;

import com.pridaza.irblaster.command.IRUARTCommand;
import com.pridaza.remote_nat.api.IRRemoteAPI;
import com.pridaza.wifi2ir.ISmartLinkCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class IRKit implements ConstValue, ConstValueInt {

    /**
     * Built-in devices created by setup. They are null until then, so every method that uses them
     * must come after setup.
     */
    static BIRWifiToIR _wifiToIr = null;
    static BIRWifiToRF _wifiToRf = null;
    /**
     * Hardware that receives the UART commands. It is one of the two built-in devices, or a
     * wrapper around a caller's blaster, as chosen by setup, setIRHW and wifiIR_setRfRelayMode.
     */
    static BIRIrHW _irHw = null;
    /**
     * Decides which built-in device setIRHW(null) selects; wifiIR_setRfRelayMode sets it to the
     * opposite of its flag.
     */
    static Boolean _defaultHw_is_wifiToIr = true;
    static int _wifiToRf_id = 0;

    static {
        // Instance is discarded; created only for its side effects on class load
        new IRRemoteAPI();
    }

    /**
     * Goes to the wifi-to-IR device even when another hardware is active.
     */
    public static void SetWifiToIRIp(String IP) {
        _wifiToIr.setRemoteDeviceAddress(IP);
    }

    /**
     * Requests the model list for type and brand. When the reply has error 0, the result is read
     * as a ModelItem array. Each item is copied into a new ModelItem with the same model,
     * machineModel, country and releaseTime. An ACSmartPicker built with the same type, brand and
     * flag is then passed to onDataReceived. Any other error code goes to onError. A null callback
     * drops the result, and the task returned is the one BomWebAPI starts.
     */
    public static AsyncTask<?, ?, ?> createAcSmartPicker(final String type, final String brand, final boolean bNeedRemoteStateAndSmooth,
                                                         final IRemoteACCreateCallBack callback) {

        return BomWebAPI.getRemoteModelList(type, brand, bNeedRemoteStateAndSmooth, new IWebAPICallBack() {
            @Override
            public void onPreExecute() {
            }

            @Override
            public void onProgressUpdate(Integer... progress) {
            }

            @Override
            public void onPostExecute(Object result, int error) {
                if (error == 0) {
                    List<ModelItem> items = new ArrayList<>();
                    ModelItem[] array = (ModelItem[]) result;
                    for (int i = 0; i < array.length; i++) {
                        items.add(new ModelItem(array[i].model, array[i].machineModel, array[i].country, array[i].releaseTime));
                    }

                    if (callback != null) {
                        ACSmartPicker picker = new ACSmartPicker(type, brand, bNeedRemoteStateAndSmooth, items);
                        callback.onDataReceived(picker);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(error);
                    }
                }
            }
        });
    }

    /**
     * A brandName equal to "2" takes createRemote's "2" branch with no machineModel; for example,
     * ("2", "M", false, cb) runs ACCombinCreater.execute("M"). Any other brand starts
     * TVCombineCreater with "YES" as its third argument, where createRemote passes "NO". A null
     * userIf records error 15 and returns null.
     */
    public static AsyncTask<?, ?, ?> createBigCombineRemote(String brandName, String modelName, boolean bCustomization,
                                                            IRemoteCreateCallBack userIf) {
        AsyncTask<?, ?, ?> task = null;

        if (userIf == null)
            setError(15, "userIf can't be null");
        else {
            if (util.strCmp(brandName, "2"))
                task = createRemote("2", modelName, null, bCustomization, userIf);
            else
                task = new TVCombineCreater(userIf, bCustomization).execute(brandName, modelName, "YES");
        }

        return task;
    }

    /**
     * Same routing as the overload above, with bCustomization fixed to false.
     */
    public static AsyncTask<?, ?, ?> createBigCombineRemote(String brandName, String modelName,
                                                            IRemoteCreateCallBack userIf) {
        AsyncTask<?, ?, ?> task = null;

        if (userIf == null)
            setError(15, "userIf can't be null");
        else {
            if (util.strCmp(brandName, "2"))
                task = createRemote("2", modelName, null, false, userIf);
            else
                task = new TVCombineCreater(userIf, false).execute(brandName, modelName, "YES");
        }

        return task;
    }

    /**
     * No task is returned; the outcome arrives only through callback. refresh must not be null,
     * because it is unboxed into the constructor's boolean.
     */
    public static void createIRReader(Boolean refresh, BIRReaderCallback callback) {
        new CreateIRReaderTask(refresh, callback).execute();
    }

    /**
     * Dispatches on remoteType. "TEST" starts TestRemoteCreater with "0". "2" starts
     * ACCombinCreater with the model alone when machineModel is null, otherwise ACRemoteCreater
     * with both. Any other type goes to TVCombineCreater or TVRemoteCreater in the same way; for
     * example, ("5", "M", null, cb) runs TVCombineCreater.execute("5", "M", "NO"). Every creator
     * here gets bCustomization false.
     */
    public static AsyncTask<?, ?, ?> createRemote(String remoteType, String modelName, String machineModel, IRemoteCreateCallBack userIf) {
        AsyncTask<?, ?, ?> task = null;

        if (userIf == null)
            setError(15, "userIf can't be null");
        else {
            if (util.strCmp(remoteType, "TEST"))
                task = new TestRemoteCreater(userIf).execute("0");
            else {
                if (util.strCmp(remoteType, "2")) {
                    if (machineModel == null)
                        task = new ACCombinCreater(userIf, false).execute(modelName);
                    else
                        task = new ACRemoteCreater(userIf, false).execute(modelName, machineModel);
                } else {
                    if (machineModel == null)
                        task = new TVCombineCreater(userIf, false).execute(remoteType, modelName, "NO");
                    else
                        task = new TVRemoteCreater(userIf, false).execute(remoteType, modelName, machineModel);
                }
            }
        }

        return task;
    }

    /**
     * Same dispatch as the overload above, except that bCustomization is passed to every creator
     * other than TestRemoteCreater.
     */
    public static AsyncTask<?, ?, ?> createRemote(String remoteType, String modelName, String machineModel,
                                                  boolean bCustomization, IRemoteCreateCallBack userIf) {
        AsyncTask<?, ?, ?> task = null;

        if (userIf == null)
            setError(15, "userIf can't be null");
        else {
            if (util.strCmp(remoteType, "TEST"))
                task = new TestRemoteCreater(userIf).execute("0");
            else {
                if (util.strCmp(remoteType, "2")) {
                    if (machineModel == null)
                        task = new ACCombinCreater(userIf, bCustomization).execute(modelName);
                    else
                        task = new ACRemoteCreater(userIf, bCustomization).execute(modelName, machineModel);
                } else {
                    if (machineModel == null)
                        task = new TVCombineCreater(userIf, bCustomization).execute(remoteType, modelName, "NO");
                    else
                        task = new TVRemoteCreater(userIf, bCustomization).execute(remoteType, modelName, machineModel);
                }
            }
        }

        return task;
    }

    /**
     * Starts TVSmartPickerCreater with remoteType and modelName; a null userIf records error 15
     * and returns null.
     */
    public static AsyncTask<?, ?, ?> createSmartPicker(String remoteType, String modelName,
                                                       boolean bCustomization, IRemoteCreateCallBack userIf) {
        AsyncTask<?, ?, ?> task = null;

        if (userIf == null) {
            setError(15, "userIf can't be null");
        } else {
            task = new TVSmartPickerCreater(userIf, bCustomization).execute(remoteType, modelName);
        }

        return task;
    }

    /**
     * Like the overload above, but extraKeys is also passed to the TVSmartPickerCreater
     * constructor.
     */
    public static AsyncTask<?, ?, ?> createSmartPicker(String remoteType, String modelName, String[] extraKeys,
                                                       boolean bCustomization, IRemoteCreateCallBack userIf) {
        AsyncTask<?, ?, ?> task = null;

        if (userIf == null) {
            setError(15, "userIf can't be null");
        } else {
            task = new TVSmartPickerCreater(userIf, extraKeys, bCustomization).execute(remoteType, modelName);
        }

        return task;
    }

    public static String getAPIKey() {
        return WebAPIUrl._apiKey;
    }

    /**
     * Returns the code stored by the most recent setError call in the package; it starts at 0.
     */
    public static int getErrorCode() {
        return Global._lastError;
    }

    public static String getErrorMsg() {
        return Global._lastErrorMsg;
    }

    /**
     * Installs a receive callback on the active hardware, then sends the read-version UART command
     * and returns the int from sendUARTCommand. The callback is set before sending so that it is
     * in place when the reply comes.
     */
    public static int getIrBlasterFirmwareVersion(BIRReadFirmwareVersionCallback callback) {
        _irHw.setReceiveDataCallback(new BIRReceiveDataCallback2() {
            @Override
            public void onDataReceived(byte[] data) {
                IRUARTCommand cmd = new IRUARTCommand(data);

                if (callback != null) {
                    // Only a firmware-version response yields the payload, which is turned into a
                    // String with the platform default charset. Any other command ID reports an
                    // empty string.
                    if (cmd.getCommandID() == (IRUARTCommand.IR_UART_RESPONSE_FIRMWARE_VERSION))
                        callback.onFirmwareVersionReceived(new String(cmd.getPayload()));
                    else
                        callback.onFirmwareVersionReceived("");
                }
                // Clearing after the first reply makes the callback one-shot. Another UART request
                // sent before this reply replaces it, so only the latest request's callback
                // receives a reply.
                _irHw.setReceiveDataCallback(null);
            }

            @Override
            public void onLearningDataReceived(int firmwareFormat, int[] shortData) {
            }

            @Override
            public void onLearningFailed() {
            }
        });
        IRUARTCommand cmd = new IRUARTCommand(IRUARTCommand.IR_UART_COMMAND_READ_VERSION, null);
        return _irHw.sendUARTCommand(cmd.getCommandBytes());

    }

    public static void setAPIKey(String apiKey) {
        WebAPIUrl._apiKey = apiKey;
    }

    public static void setContext(Context context) {
        Global._context = context;
    }

    /**
     * Package-level shortcut that the creators above use to record an error in Global.
     */
    static void setError(int error, String errorMsg) {
        Global.setError(error, errorMsg);
    }

    /**
     * A null argument selects the built-in device named by _defaultHw_is_wifiToIr; any other
     * blaster is wrapped in BIR_IRBlaster_warp. Before setup both built-ins are null, so a null
     * argument then leaves _irHw null.
     */
    public static void setIRHW(BIRIRBlaster irHw) {
        if (irHw == null) {
            if (_defaultHw_is_wifiToIr)
                _irHw = _wifiToIr;
            else
                _irHw = _wifiToRf;
        } else
            _irHw = new BIR_IRBlaster_warp(irHw);
    }

    public static void setServer(int server) {
        WebAPIUrl.setServer(server);
    }

    public static void setUseChineseServer(boolean bUseChineseServer) {
        WebAPIUrl.setUseChineseServer(bUseChineseServer);
    }

    /**
     * Call before any other method. Each call resets the server choice to non-Chinese and replaces
     * both built-in devices. It also makes the new wifi-to-IR device active, which drops any
     * earlier setIRHW or relay-mode choice, but _defaultHw_is_wifiToIr keeps its value.
     */
    public static void setup(String apikey, Context context) {
        setAPIKey(apikey);
        setContext(context);
        setUseChineseServer(false);
        IRXMLManage.createCacheDir();
        _wifiToIr = new BIRWifiToIR();
        _wifiToRf = new BIRWifiToRF();
        _irHw = _wifiToIr;
        // The format set is built only once, so repeated setup calls keep the existing set.
        if (Global.IRFormatRequestRepeat == null)
            Global.IRFormatRequestRepeat = new HashSet<>(Arrays.asList("UPD6124-D7C13_F_40K", "UPD6124-D7C5_F_40K", "UPD6124-D7C8_F_40K",
                    "RCA-01_S_56K", "RCA_F_38K", "RCA_F_56K", "M50462_1_F_38K", "M50462_F_36K", "M50462_F_38K",
                    "M50560-001P-003P_F_40K", "M50560_F_38K", "MIT-C8D8_F_36K", "MIT-C8D8_F_38K"));
    }

    /**
     * Starts a smart connection of the wifi-to-IR device with the given SSID, password and
     * security byte; stopWifiToIRConnect ends it.
     */
    public static void startWifiToIRConnectToAP(String SSID, String password, byte Security) {
        _wifiToIr.startSmartConnection(SSID, password, Security);
    }

    public static void stopWifiToIRConnect() {
        _wifiToIr.stopSmartConnection();
    }

    /**
     * Same one-shot pattern as getIrBlasterFirmwareVersion, but sends the sleep-mode command.
     */
    public static int toggleSleepMode(BIRSleepModeCallback callback) {
        _irHw.setReceiveDataCallback(new BIRReceiveDataCallback2() {
            @Override
            public void onDataReceived(byte[] data) {
                IRUARTCommand cmd = new IRUARTCommand(data);

                if (callback != null) {
                    // An ACK reports true; a wakeup response, or any other reply, reports false.
                    if (cmd.getCommandID() == IRUARTCommand.IR_UART_RESPONSE_ACK)
                        callback.onSleepModeChanged(true);
                    else if (cmd.getCommandID() == IRUARTCommand.IR_UART_RESPONSE_WAKEUP)
                        callback.onSleepModeChanged(false);
                    else
                        callback.onSleepModeChanged(false);
                }
                _irHw.setReceiveDataCallback(null);
            }

            @Override
            public void onLearningDataReceived(int firmwareFormat, int[] shortData) {
            }

            @Override
            public void onLearningFailed() {
            }
        });

        IRUARTCommand cmd = new IRUARTCommand(IRUARTCommand.IR_UART_COMMAND_MODE_SLEEP, null);
        return _irHw.sendUARTCommand(cmd.getCommandBytes());
    }

    /**
     * Brand list with bCustomization false.
     */
    public static AsyncTask<?, ?, ?> webGetBrandList(String Type, int Start, int Count, String Region, String Sort,
                                                     IWebAPICallBack userIf) {
        return BomWebAPI.getBrandList(Type, Start, Count, Region, Sort, false, userIf);
    }

    public static AsyncTask<?, ?, ?> webGetBrandList(String Type, int Start, int Count, String Region, String Sort, boolean bCustomization,
                                                     IWebAPICallBack userIf) {
        return BomWebAPI.getBrandList(Type, Start, Count, Region, Sort, bCustomization, userIf);
    }

    public static AsyncTask<?, ?, ?> webGetKeyName(String _Brand, String langId, boolean lang, IWebAPICallBack userIf) {
        return BomWebAPI.getKeyName(_Brand, langId, lang, userIf);
    }

    /**
     * Model list with bNeedRemoteStateAndSmooth false.
     */
    public static AsyncTask<?, ?, ?> webGetRemoteModelList(String type, String brand, IWebAPICallBack userIf) {
        return BomWebAPI.getRemoteModelList(type, brand, false, userIf);
    }

    public static AsyncTask<?, ?, ?> webGetRemoteModelList(String type, String brand, boolean bNeedRemoteStateAndSmooth, IWebAPICallBack userIf) {
        return BomWebAPI.getRemoteModelList(type, brand, bNeedRemoteStateAndSmooth, userIf);
    }

    public static AsyncTask<?, ?, ?> webGetSmartPickerKeysByType(String Brand, boolean bCustomization, IWebAPICallBack userIf) {
        return BomWebAPI.getSmartPickerKeyListByType(Brand, bCustomization, userIf);
    }

    public static AsyncTask<?, ?, ?> webGetTopBrandList(String Type, int Top, int Count, String Region, boolean bCustomization,
                                                        IWebAPICallBack userIf) {
        return BomWebAPI.getTopBrandList(Type, Top, Count, Region, bCustomization, userIf);
    }

    /**
     * Type list with bCustomization false.
     */
    public static AsyncTask<?, ?, ?> webGetTypeList(String Region, IWebAPICallBack userIf) {
        return BomWebAPI.getTypeList(Region, false, userIf);
    }

    public static AsyncTask<?, ?, ?> webGetTypeList(String Region, boolean bCustomization, IWebAPICallBack userIf) {
        return BomWebAPI.getTypeList(Region, bCustomization, userIf);
    }

    public static AsyncTask<?, ?, ?> webVSearch(String query, String callerId, IWebAPICallBack userIf) {
        return BomWebAPI.voiceSearch(query, callerId, userIf);
    }

    /**
     * Registers callback on the wifi-to-IR device before starting the query with the given
     * timeout. A null callback records error 15, and a null query task records error 10; both
     * cases return null.
     */
    public static AsyncTask<?, ?, ?> wifi2IrIsConnect(final ISmartLinkCallback callback, final int timeout) {
        AsyncTask<?, ?, ?> task = null;

        if (callback == null)
            setError(15, "callback can't be null");
        else {
            _wifiToIr.registerConnectionCallback(callback);

            task = _wifiToIr.queryDeviceConnection(timeout);
            if (task == null)
                setError(10, "query wifiToIR backgroud process create fail");
        }

        return task;
    }

    /**
     * This and the following LED, switch, timer, user-command and Wi-Fi helpers always go to the
     * wifi-to-IR device, whatever _irHw points at, and return that device's int result.
     */
    public static int wifiIRLed_Color(float R, float G, float B) {
        return _wifiToIr.wifiIRLed_Color(R, G, B);
    }

    public static int wifiIRLed_OnOff(boolean bOn) {
        return _wifiToIr.wifiIRLed_OnOff(bOn);
    }

    public static int wifiIRLed_SetOffTimer(boolean bEnabled, int H, int M, int S) {
        return _wifiToIr.wifiIRLed_SetOffTimer(bEnabled, H, M, S);
    }

    public static int wifiIRLed_SetOnTimer(boolean bEnabled, int H, int M, int S) {
        return _wifiToIr.wifiIRLed_SetOnTimer(bEnabled, H, M, S);
    }

    public static int wifiIRSwitch_OnOff(boolean bOn) {
        return _wifiToIr.wifiIRSwitch_OnOff(bOn);
    }

    public static int wifiIRSwitch_SetOffTimer(boolean bEnabled, int H, int M, int S) {
        return _wifiToIr.wifiIRSwitch_SetOffTimer(bEnabled, H, M, S);
    }

    public static int wifiIRSwitch_SetOnTimer(boolean bEnabled, int H, int M, int S) {
        return _wifiToIr.wifiIRSwitch_SetOnTimer(bEnabled, H, M, S);
    }

    public static int wifiIR_SendUserCommand(byte commandID, byte[] userData) {
        return _wifiToIr.wifiIR_SendUserCommand(commandID, userData);
    }

    public static int wifiIR_SetNowTime(int H, int M, int S) {
        return _wifiToIr.wifiIR_SetNowTime(H, M, S);
    }

    public static int wifiIR_SetOffTimer(boolean bEnabled, int H, int M, int S) {
        return _wifiToIr.wifiIR_SetOffTimer(bEnabled, H, M, S);
    }

    public static int wifiIR_SetOnTimer(boolean bEnabled, int H, int M, int S) {
        return _wifiToIr.wifiIR_SetOnTimer(bEnabled, H, M, S);
    }

    public static int wifiIR_TuneOffWifi() {
        return _wifiToIr.wifiIR_TuneOffWifi();
    }

    /**
     * The pairing command is sent only while the active hardware is a BIRWifiToRF, as after
     * wifiIR_setRfRelayMode(true, id); otherwise nothing is sent.
     */
    public static void wifiIR_sendRfPairingCommand(Boolean bResponse) {
        if (_irHw instanceof BIRWifiToRF) {
            _wifiToRf.sendPairingCommand(bResponse);
        }
    }

    /**
     * Switches the active hardware at once by setting the default flag and calling setIRHW(null),
     * which replaces any caller blaster set earlier. For example, (true, 7) makes the RF device
     * active and gives it ID 7, while (false, 7) makes the wifi-to-IR device active and leaves the
     * RF ID unchanged. b must not be null, because it is unboxed.
     */
    public static void wifiIR_setRfRelayMode(Boolean b, int id) {

        _defaultHw_is_wifiToIr = !b;
        setIRHW(null);
        if (b) {
            _wifiToRf.setID(id);
        }
    }

}
