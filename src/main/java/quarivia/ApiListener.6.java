package quarivia;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public final class ApiListener
{

    private PhoneEngine api = null;
    private ServerSocket serverSocket2 = null;
    private Socket clientSocket = null;
    private int retryCount = 0;
    private int errorCount = 0;
    private String functionName = "";
    private int paramIndex = 0;
    private int attempts = 0;
    private int chunkCount = 0;
    private boolean errorFlag = false;

    private boolean isInsideDataFolder(String path)
    {
        try
        {
            String target = new File(path).getCanonicalPath();
            String[] bases = { api.saveDirectory, api.altDirectory };
            for (String base : bases)
                if (base != null && base.length() > 0 && isUnder(target, new File(base).getCanonicalPath()))
                    return true;
            if (api.saveDirectory == null || api.saveDirectory.length() <= 0)
                return isUnder(target, new File("").getCanonicalPath());
        }
        catch (IOException e)
        {
            return false;
        }
        return false;
    }

    private static boolean isUnder(String target, String base)
    {
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.equals(base) || target.startsWith(prefix);
    }

    private String processCommand(String s, ConnectionInfo connectioninfo)
    {
        int i = 0;
        errorFlag = false;
        String obj = null;
        try
        {
            i = 1;
            quariviaMain mainwindow = api.mainWindow;
            if (mainwindow == null)
            {
                errorFlag = true;
                if (api.logLevel >= 5)
                    logWpapi(5, (new StringBuilder()).append("WARNING,wpapi wp not initialized on ").append(s).toString());
                return "ERROR: not initialized";
            }
            i = 2;
            paramIndex = 0;
            functionName = getParam(s, "function", functionName);
            if (functionName.length() <= 0)
            {
                errorFlag = true;
                if (api.logLevel >= 5)
                    logWpapi(5, (new StringBuilder()).append("WARNING,wpapi no function name in ").append(s).toString());
                return "ERROR: no function name parameter";
            }
            i = 3;
            paramIndex = 0;
            if (api.logLevel >= 5)
                if (s.length() <= 0)
                {
                    logWpapi(5, (new StringBuilder()).append("EVENT,wpapi process command (").append(PhoneEngine.intToString(s.length())).append(") ").append(functionName).toString());
                } else
                if (s.length() < 150)
                {
                    logWpapi(5, (new StringBuilder()).append("EVENT,wpapi process command (").append(PhoneEngine.intToString(s.length())).append(") ").append(functionName).append(" (").append(s.trim()).append(")").toString());
                } else
                {
                    logWpapi(5, (new StringBuilder()).append("EVENT,wpapi process command (").append(PhoneEngine.intToString(s.length())).append(") ").append(functionName).toString());
                }
            i = 4;
            api.lastCommandTime = PhoneEngine.nowMillis();
            chunkCount++;
            if (connectioninfo != null)
                connectioninfo.errorCount++;
            // States 1 and 2 wait for the first (state 2: a starting) command, then move on to 10, 11 or 12
            if (attempts == 1 || attempts == 2)
            {
                boolean flag = false;
                if (attempts == 1)
                    flag = true;
                else
                if (attempts == 2)
                    if (functionName.equalsIgnoreCase("API_Start") || functionName.equalsIgnoreCase("API_SetParameters") || functionName.equalsIgnoreCase("extcmd_version"))
                        flag = true;
                    else
                        flag = false;
                if (flag)
                {
                    api.apiConnected = false;
                    if (api.apiState == 2)
                        api.apiState = 1;
                    api.sessionOpen = false;
                    api.sessionBusy = false;
                    api.sessionLocked = false;
                    PhoneEngine.apiBusyFlag = false;
                }
                if (flag)
                    attempts = 10;
                else
                if (PhoneEngine.nowMillis() - api.lastActivity < 11000L || api.hasActiveCalls() || api.isLoggedIn())
                    attempts = 11;
                else
                    attempts = 12;
            }
            if (functionName.equalsIgnoreCase("API_PollSync") || functionName.equalsIgnoreCase("API_GetNotificationsSync"))
                obj = buildResultLog(functionName, mainwindow.API_PollSync());
            else
            if (functionName.equalsIgnoreCase("API_Poll") || functionName.equalsIgnoreCase("API_GetNotifications"))
                obj = buildResultLog(functionName, mainwindow.API_Poll());
            else
            if (functionName.equalsIgnoreCase("API_TestEcho"))
                obj = buildResultLog(functionName, mainwindow.API_TestEcho(getParam(s, "echo", "")));
            else
            if (functionName.equalsIgnoreCase("API_TestEx"))
                obj = buildCodeMessage(functionName, mainwindow.API_TestEx());
            else
            if (functionName.equalsIgnoreCase("API_TestPrint"))
            {
                obj = "";
                mainwindow.API_TestPrint();
            } else
            if (functionName.equalsIgnoreCase("API_TestEncoded"))
                obj = buildResultLog(functionName, mainwindow.API_TestEncoded());
            else
            if (functionName.equalsIgnoreCase("API_Test"))
                obj = buildCodeMessage(functionName, mainwindow.API_Test());
            else
            if (functionName.equalsIgnoreCase("API_GetEndpointDetailsStr"))
                obj = buildResultLog(functionName, mainwindow.API_GetEndpointDetailsStr(getIntParam(s, "line", -1)));
            else
            if (functionName.equalsIgnoreCase("API_GetEndpointDetails"))
                obj = buildResultLog(functionName, mainwindow.API_GetEndpointDetailsStr(getIntParam(s, "line", -1)));
            else
            if (functionName.equalsIgnoreCase("API_GetStateStr"))
                obj = buildResultLog(functionName, mainwindow.API_GetStateStr(getIntParam(s, "line", -1), getIntParam(s, "strict", 0)));
            else
            if (functionName.equalsIgnoreCase("API_GetStatus"))
                obj = buildResultLog(functionName, mainwindow.API_GetStatus(getIntParam(s, "line", -1), getIntParam(s, "strict", 0)));
            else
            if (functionName.equalsIgnoreCase("API_GetState"))
                obj = buildCodeMessage(functionName, mainwindow.API_GetState(getIntParam(s, "line", -1), getIntParam(s, "strict", 0)));
            else
            if (functionName.equalsIgnoreCase("API_GetLineDetails"))
                obj = buildResultLog(functionName, mainwindow.API_GetLineDetails(getIntParam(s, "line", -1)));
            else
            if (functionName.equalsIgnoreCase("API_HTTPKeepAlive"))
                obj = buildCodeMessage(functionName, mainwindow.API_HTTPKeepAlive());
            else
            if (functionName.equalsIgnoreCase("API_HasLicenseLimit"))
                obj = buildResultMessage(functionName, mainwindow.API_HasLicenseLimit());
            else
            if (functionName.equalsIgnoreCase("API_LcExpired"))
                obj = buildResultLog(functionName, mainwindow.API_LcExpired());
            else
            if (functionName.equalsIgnoreCase("API_EnterLicKey"))
                obj = buildCodeMessage(functionName, mainwindow.API_EnterLicKey(getParam(s, "lickey", "")));
            else
            if (functionName.equalsIgnoreCase("API_CanShowLicKeyUserInputEx"))
                obj = buildResultMessage(functionName, mainwindow.API_CanShowLicKeyUserInputEx());
            else
            if (functionName.equalsIgnoreCase("API_CanShowLicKeyUserInput"))
                obj = buildResultMessage(functionName, mainwindow.API_CanShowLicKeyUserInput());
            else
            if (functionName.equalsIgnoreCase("API_SetDIDChange"))
                obj = buildCodeMessage(functionName, mainwindow.API_SetDIDChange(getParam(s, "did1", ""), getParam(s, "did2", ""), getParam(s, "fromcode", "")));
            else
            if (functionName.equalsIgnoreCase("API_IsNewBrowserConnection"))
            {
                obj = "";
                mainwindow.API_IsNewBrowserConnection();
            } else
            if (functionName.equalsIgnoreCase("API_RequestStatus"))
            {
                obj = "";
                mainwindow.API_RequestStatus();
            } else
            if (functionName.equalsIgnoreCase("API_SetParameters"))
                obj = buildCodeMessage(functionName, mainwindow.API_SetParameters(getParam(s, "parameters", "")));
            else
            if (functionName.equalsIgnoreCase("API_SetLineParameter"))
                obj = buildCodeMessage(functionName, mainwindow.API_SetLineParameter(getIntParam(s, "line", -1), getParam(s, "param", ""), getParam(s, "value", ""), getIntParam(s, "permanent", 0)));
            else
            if (functionName.equalsIgnoreCase("API_GetLineParameter"))
                obj = buildResultLog(functionName, mainwindow.API_GetLineParameter(getIntParam(s, "line", -1), getParam(s, "param", "")));
            else
            if (functionName.equalsIgnoreCase("API_SetParameter"))
                obj = buildCodeMessage(functionName, mainwindow.API_SetParameter(getParam(s, "param", ""), getParam(s, "value", "")));
            else
            if (functionName.equalsIgnoreCase("API_GetParameter"))
                obj = buildResultLog(functionName, mainwindow.API_GetParameter(getParam(s, "param", "")));
            else
            if (functionName.equalsIgnoreCase("API_SetCredentialsMD5"))
                obj = buildCodeMessage(functionName, mainwindow.API_SetCredentialsMD5(getParam(s, "server", ""), getParam(s, "username", ""), getParam(s, "md5", ""), getParam(s, "realm", "")));
            else
            if (functionName.equalsIgnoreCase("API_SetCredentials"))
                obj = buildCodeMessage(functionName, mainwindow.API_SetCredentials(getParam(s, "server", ""), getParam(s, "username", ""), getParam(s, "password", ""), getParam(s, "authname", ""), getParam(s, "displayname", "")));
            else
            if (functionName.equalsIgnoreCase("API_StartStack"))
                obj = buildCodeMessage(functionName, mainwindow.API_StartStack());
            else
            if (functionName.equalsIgnoreCase("API_Start2"))
                obj = buildCodeMessage(functionName, mainwindow.API_Start2());
            else
            if (functionName.equalsIgnoreCase("API_Start"))
                obj = buildCodeMessage(functionName, mainwindow.API_Start());
            else
            if (functionName.equalsIgnoreCase("API_ReStart"))
                obj = buildCodeMessage(functionName, mainwindow.API_ReStart());
            else
            if (functionName.equalsIgnoreCase("API_RegisterNoParam"))
                obj = buildCodeMessage(functionName, mainwindow.API_RegisterNoParam());
            else
            if (functionName.equalsIgnoreCase("API_RegisterEx"))
                obj = buildCodeMessage(functionName, mainwindow.API_RegisterEx(getParam(s, "accounts", "")));
            else
            if (functionName.equalsIgnoreCase("API_Register"))
                obj = buildCodeMessage(functionName, mainwindow.API_Register(getParam(s, "server", ""), getParam(s, "username", ""), getParam(s, "password", ""), getParam(s, "authname", ""), getParam(s, "displayname", "")));
            else
            if (functionName.equalsIgnoreCase("API_Unregister"))
            {
                int j;
                if ((j = getIntParam(s, "waitfor", -2)) < -1 || j > 1)
                {
                    paramIndex = 0;
                    obj = buildCodeMessage(functionName, mainwindow.API_Unregister(getParam(s, "account", ""), "", getIntParam(s, "waitfor", 0), getIntParam(s, "stopallsessions", -1), getIntParam(s, "delaccount", -1)));
                } else
                {
                    obj = buildCodeMessage(functionName, mainwindow.API_Unregister(j));
                }
            } else
            if (functionName.equalsIgnoreCase("API_CheckVoicemail"))
                obj = buildCodeMessage(functionName, mainwindow.API_CheckVoicemail(getIntParam(s, "line", -1)));
            else
            if (functionName.equalsIgnoreCase("API_SetLineEx"))
                obj = buildCodeMessage(functionName, mainwindow.API_SetLineEx(getParam(s, "line", "")));
            else
            if (functionName.equalsIgnoreCase("API_SetLine"))
                obj = buildCodeMessage(functionName, mainwindow.API_SetLine(getIntParam(s, "line", -1)));
            else
            if (functionName.equalsIgnoreCase("API_GetLine"))
                obj = buildCodeMessage(functionName, mainwindow.API_GetLine());
            else
            if (functionName.equalsIgnoreCase("API_GetLineStatus"))
                obj = buildCodeMessage(functionName, mainwindow.API_GetLineStatus(getIntParam(s, "line", -1)));
            else
            if (functionName.equalsIgnoreCase("API_GetLineStatusText"))
                obj = buildResultLog(functionName, mainwindow.API_GetLineStatusText(getIntParam(s, "line", -1)));
            else
            if (functionName.equalsIgnoreCase("API_LineToCallID"))
                obj = buildResultLog(functionName, mainwindow.lineToCallId(getIntParam(s, "line", -1)));
            else
            if (functionName.equalsIgnoreCase("API_CallIDToLine"))
                obj = buildCodeMessage(functionName, mainwindow.callIdToLine(getParam(s, "callid", "")));
            else
            if (functionName.equalsIgnoreCase("API_NextCallID"))
                obj = buildResultLog(functionName, mainwindow.API_NextCallID(getParam(s, "callid", "")));
            else
            if (functionName.equalsIgnoreCase("API_CallEx"))
                obj = buildCodeMessage(functionName, mainwindow.API_CallEx(getIntParam(s, "line", -1), getParam(s, "peer", ""), getIntParam(s, "calltype", -1), getParam(s, "callparameters", "")));
            else
            if (functionName.equalsIgnoreCase("API_Call"))
                obj = buildCodeMessage(functionName, mainwindow.API_Call(getIntParam(s, "line", -1), getParam(s, "peer", ""), getIntParam(s, "calltype", -1), getIntParam(s, "audiodirection", 2), getIntParam(s, "videodirection", 2), getParam(s, "callparameters", "")));
            else
            if (functionName.equalsIgnoreCase("API_Hangup"))
                obj = buildCodeMessage(functionName, mainwindow.API_Hangup(getIntParam(s, "line", -1), getParam(s, "reasontext", "")));
            else
            if (functionName.equalsIgnoreCase("API_Accept"))
                obj = buildCodeMessage(functionName, mainwindow.API_Accept(getIntParam(s, "line", -1), getIntParam(s, "calltype", -1), getIntParam(s, "strict", 0), getIntParam(s, "audiodirection", -2), getIntParam(s, "videodirection", -2)));
            else
            if (functionName.equalsIgnoreCase("API_RejectEx"))
                obj = buildCodeMessage(functionName, mainwindow.API_RejectEx(getIntParam(s, "line", -1), getParam(s, "reasontext", "")));
            else
            if (functionName.equalsIgnoreCase("API_SoftphoneVideoCall"))
                obj = buildCodeMessage(functionName, mainwindow.API_SoftphoneVideoCall(getParam(s, "peer", "")));
            else
            if (functionName.equalsIgnoreCase("API_SoftphoneScreenshare"))
                obj = buildCodeMessage(functionName, mainwindow.API_SoftphoneScreenshare(getParam(s, "peer", "")));
            else
            if (functionName.equalsIgnoreCase("API_Reject"))
                obj = buildCodeMessage(functionName, mainwindow.API_Reject(getIntParam(s, "line", -1)));
            else
            if (functionName.equalsIgnoreCase("API_Ignore"))
                obj = buildCodeMessage(functionName, mainwindow.API_Ignore(getIntParam(s, "line", -1)));
            else
            if (functionName.equalsIgnoreCase("API_Forward"))
                obj = buildCodeMessage(functionName, mainwindow.API_Forward(getIntParam(s, "line", -1), getParam(s, "peer", "")));
            else
            if (functionName.equalsIgnoreCase("API_TransferDialog"))
                obj = buildCodeMessage(functionName, mainwindow.API_TransferDialog());
            else
            if (functionName.equalsIgnoreCase("API_Transfer"))
                obj = buildCodeMessage(functionName, mainwindow.API_Transfer(getIntParam(s, "line", -1), getParam(s, "peer", ""), getIntParam(s, "calltype", -2), getParam(s, "callparameters", "")));
            else
            if (functionName.equalsIgnoreCase("API_ScreenShareAccept"))
                obj = buildCodeMessage(functionName, mainwindow.API_ScreenShareAccept(getParam(s, "peer", "")));
            else
            if (functionName.equalsIgnoreCase("API_ScreenShareReject"))
                obj = buildCodeMessage(functionName, mainwindow.API_ScreenShareReject(getParam(s, "peer", "")));
            else
            if (functionName.equalsIgnoreCase("API_ScreenShare"))
                obj = buildCodeMessage(functionName, mainwindow.API_ScreenShare(getParam(s, "peer", "")));
            else
            if (functionName.equalsIgnoreCase("API_VideoAccept"))
                obj = buildCodeMessage(functionName, mainwindow.API_VideoAccept(getIntParam(s, "accept", 2), getIntParam(s, "direction", 2), getBoolParam(s, "remember", false)));
            else
            if (functionName.equalsIgnoreCase("API_VideoPreview"))
                obj = buildCodeMessage(functionName, mainwindow.API_VideoPreview(getIntParam(s, "line", -1), getIntParam(s, "type", -2)));
            else
            if (functionName.equalsIgnoreCase("API_AddVideo"))
                obj = buildCodeMessage(functionName, mainwindow.API_AddVideo(getIntParam(s, "line", -1), getIntParam(s, "calltype", 1), getIntParam(s, "direction", 2)));
            else
            if (functionName.equalsIgnoreCase("API_StopVideo"))
                obj = buildCodeMessage(functionName, mainwindow.API_StopVideo(getIntParam(s, "line", -1), getIntParam(s, "direction", 2)));
            else
            if (functionName.equalsIgnoreCase("API_Stop"))
            {
                obj = "";
                if (PhoneEngine.unregisterOnExit)
                    mainwindow.API_Unregister(0);
                else
                {
                    if (quariviaMain.exitState <= 0)
                        quariviaMain.exitState = 1;
                    mainwindow.API_Stop(getIntParam(s, "fast", -1));
                }
            } else
            if (functionName.equalsIgnoreCase("API_MuteEx"))
                obj = buildCodeMessage(functionName, mainwindow.API_MuteEx(getIntParam(s, "line", -1), getBoolParam(s, "mute", true), getIntParam(s, "direction", 4)));
            else
            if (functionName.equalsIgnoreCase("API_Mute"))
                obj = buildCodeMessage(functionName, mainwindow.API_Mute(getIntParam(s, "line", -1), getBoolParam(s, "mute", true), getIntParam(s, "direction", -1)));
            else
            if (functionName.equalsIgnoreCase("API_IsMuted"))
                obj = buildResultMessage(functionName, mainwindow.API_IsMuted(getIntParam(s, "line", -1)));
            else
            if (functionName.equalsIgnoreCase("API_IsOnHold"))
                obj = buildResultMessage(functionName, mainwindow.API_IsOnHold(getIntParam(s, "line", -1)));
            else
            if (functionName.equalsIgnoreCase("API_HoldChange"))
                obj = buildCodeMessage(functionName, mainwindow.API_HoldChange(getIntParam(s, "line", -1)));
            else
            if (functionName.equalsIgnoreCase("API_Hold"))
            {
                int k = getIntParam(s, "line", -1);
                String s2;
                boolean flag1 = PhoneEngine.parseBool(s2 = getParam(s, "hold", ""), true);
                int l = -3;
                if (!s2.equalsIgnoreCase("false") && !s2.equalsIgnoreCase("true"))
                    l = PhoneEngine.parseInt(s2, -3);
                int i1 = getIntParam(s, "media", -2);
                int j1 = getIntParam(s, "direction", l);
                if (i1 > 9)
                    i1 = -2;
                if (j1 > 9)
                    j1 = -3;
                // Without a valid media or direction the plain hold/unhold call is used
                if (i1 >= -1 || j1 >= -2)
                {
                    if (j1 < -2)
                        j1 = -1;
                    if (i1 < -1)
                        i1 = 2;
                    obj = buildCodeMessage(functionName, mainwindow.API_Hold(k, j1, i1));
                } else
                {
                    obj = buildCodeMessage(functionName, mainwindow.API_Hold(k, flag1));
                }
            } else
            if (functionName.equalsIgnoreCase("API_ConfEx"))
                obj = buildCodeMessage(functionName, mainwindow.API_ConfEx(getIntParam(s, "line", -1), getParam(s, "peer", ""), getBoolParam(s, "add", true), getIntParam(s, "confline", -1)));
            else
            if (functionName.equalsIgnoreCase("API_Conf"))
                obj = buildCodeMessage(functionName, mainwindow.API_Conf(getParam(s, "peer", "")));
            else
            if (functionName.equalsIgnoreCase("API_Chat"))
                obj = buildCodeMessage(functionName, mainwindow.API_Chat(getParam(s, "peer", "")));
            else
            if (functionName.equalsIgnoreCase("API_Dtmf"))
                obj = buildCodeMessage(functionName, mainwindow.API_Dtmf(getIntParam(s, "line", -1), getParam(s, "dtmf", "")));
            else
            if (functionName.equalsIgnoreCase("API_Info"))
                obj = buildCodeMessage(functionName, mainwindow.API_Info(getIntParam(s, "line", -1), getParam(s, "msg", "")));
            else
            if (functionName.equalsIgnoreCase("API_SendUSSD"))
                obj = buildCodeMessage(functionName, mainwindow.API_SendUSSD(getIntParam(s, "line", -1), getParam(s, "method", ""), getParam(s, "ussd", "")));
            else
            if (functionName.equalsIgnoreCase("API_SendChat"))
                obj = buildCodeMessage(functionName, mainwindow.API_SendChat(getIntParam(s, "line", -1), getParam(s, "peer", ""), getParam(s, "group", ""), getParam(s, "message", ""), getIntParam(s, "msgid", 0)));
            else
            if (functionName.equalsIgnoreCase("API_SendSMS"))
                obj = buildCodeMessage(functionName, mainwindow.API_SendSMS(getIntParam(s, "line", -1), getParam(s, "peer", ""), getParam(s, "message", ""), getIntParam(s, "msgid", 0)));
            else
            if (functionName.equalsIgnoreCase("API_SendChatIsComposing"))
                obj = buildCodeMessage(functionName, mainwindow.API_SendChatIsComposing(getIntParam(s, "line", -1), getParam(s, "peer", "")));
            else
            if (functionName.equalsIgnoreCase("API_VoiceRecord"))
                obj = buildCodeMessage(functionName, mainwindow.API_VoiceRecord(getIntParam(s, "startstop", 3), getIntParam(s, "now", 0), getParam(s, "filename", ""), getIntParam(s, "line", -2)));
            else
            if (functionName.equalsIgnoreCase("API_PlaySound"))
                obj = buildCodeMessage(functionName, mainwindow.API_PlaySound(getIntParam(s, "start", 1), getParam(s, "file", ""), getIntParam(s, "looping", 0), getBoolParam(s, "async", true), getBoolParam(s, "islocal", true), getBoolParam(s, "toremotepeer", false), getIntParam(s, "line", -1), getParam(s, "audiodevice", ""), getBoolParam(s, "isring", false)));
            else
            if (functionName.equalsIgnoreCase("API_AudioDevice"))
                obj = buildCodeMessage(functionName, mainwindow.API_AudioDevice());
            else
            if (functionName.equalsIgnoreCase("API_GetAudioDeviceList"))
                obj = buildResultLog(functionName, mainwindow.API_GetAudioDeviceList(getIntParam(s, "dev", -1)));
            else
            if (functionName.equalsIgnoreCase("API_GetAudioDevice"))
                obj = buildResultLog(functionName, mainwindow.API_GetAudioDevice(getIntParam(s, "dev", -1)));
            else
            if (functionName.equalsIgnoreCase("API_SetAudioDevice"))
                obj = buildCodeMessage(functionName, mainwindow.API_SetAudioDevice(getIntParam(s, "dev", -1), getParam(s, "devicename", ""), getIntParam(s, "immediate", 0)));
            else
            if (functionName.equalsIgnoreCase("API_SetVolume"))
                obj = buildCodeMessage(functionName, mainwindow.API_SetVolume(getIntParam(s, "dev", 1), getIntParam(s, "volume", 50), getIntParam(s, "line", -2)));
            else
            if (functionName.equalsIgnoreCase("API_GetVolume"))
                obj = buildCodeMessage(functionName, mainwindow.API_GetVolume(getIntParam(s, "dev", -1), getIntParam(s, "line", -2)));
            else
            if (functionName.equalsIgnoreCase("API_GetVersion"))
                obj = buildResultLog(functionName, mainwindow.API_GetVersion());
            else
            if (functionName.equalsIgnoreCase("API_GetDeviceID"))
                obj = buildResultLog(functionName, mainwindow.API_GetDeviceID());
            else
            if (functionName.equalsIgnoreCase("API_NoUnregister"))
                obj = buildCodeMessage(functionName, mainwindow.API_NoUnregister());
            else
            if (functionName.equalsIgnoreCase("API_GetExeVersion"))
                obj = buildCodeMessage(functionName, mainwindow.API_GetExeVersion());
            else
            if (functionName.equalsIgnoreCase("API_GetBuildNumber"))
                obj = buildCodeMessage(functionName, mainwindow.API_GetBuildNumber());
            else
            if (functionName.equalsIgnoreCase("API_TestService"))
                obj = buildResultLog(functionName, mainwindow.API_TestService());
            else
            if (functionName.equalsIgnoreCase("API_GuiStarted"))
                obj = buildResultLog(functionName, mainwindow.API_GuiStarted());
            else
            if (functionName.equalsIgnoreCase("API_NumExists"))
                obj = buildCodeMessage(functionName, mainwindow.API_NumExists());
            else
            if (functionName.equalsIgnoreCase("API_SetSSID"))
                obj = buildCodeMessage(functionName, mainwindow.API_SetSSID(getParam(s, "ssidval", "")));
            else
            if (functionName.equalsIgnoreCase("API_SetPresenceStatus"))
                obj = buildCodeMessage(functionName, mainwindow.API_SetPresenceStatus(getParam(s, "status", "")));
            else
            if (functionName.equalsIgnoreCase("API_GetPresenceStatus"))
                obj = buildResultLog(functionName, mainwindow.API_GetPresenceStatus());
            else
            if (functionName.equalsIgnoreCase("API_NewUser"))
                obj = buildCodeMessage(functionName, mainwindow.API_NewUser(getParam(s, "user", "")));
            else
            if (functionName.equalsIgnoreCase("API_CheckPresence"))
                obj = buildCodeMessage(functionName, mainwindow.API_CheckPresence(getParam(s, "userlist", "")));
            else
            if (functionName.equalsIgnoreCase("API_CheckBLF"))
                obj = buildCodeMessage(functionName, mainwindow.API_CheckBLF(getParam(s, "userlist", "")));
            else
            if (functionName.equalsIgnoreCase("API_DisableBLF"))
                obj = buildCodeMessage(functionName, mainwindow.API_DisableBLF(getParam(s, "userlist", "")));
            else
            if (functionName.equalsIgnoreCase("API_Unsubscribe"))
                obj = buildCodeMessage(functionName, mainwindow.API_Unsubscribe());
            else
            if (functionName.equalsIgnoreCase("API_SetContactName"))
                obj = buildCodeMessage(functionName, mainwindow.API_SetContactName(getParam(s, "name", ""), getParam(s, "param", "")));
            else
            if (functionName.equalsIgnoreCase("API_SetContactSIP"))
                obj = buildCodeMessage(functionName, mainwindow.API_SetContactSIP(getParam(s, "name", ""), getParam(s, "param", "")));
            else
            if (functionName.equalsIgnoreCase("API_SetContactPhone"))
                obj = buildCodeMessage(functionName, mainwindow.API_SetContactPhone(getParam(s, "name", ""), getParam(s, "param", "")));
            else
            if (functionName.equalsIgnoreCase("API_SetContactSpeedDial"))
                obj = buildCodeMessage(functionName, mainwindow.API_SetContactSpeedDial(getParam(s, "name", ""), getParam(s, "param", "")));
            else
            if (functionName.equalsIgnoreCase("API_GetContactName"))
                obj = buildResultLog(functionName, mainwindow.API_GetContactName(getParam(s, "name", "")));
            else
            if (functionName.equalsIgnoreCase("API_GetContactSIP"))
                obj = buildResultLog(functionName, mainwindow.API_GetContactSIP(getParam(s, "name", "")));
            else
            if (functionName.equalsIgnoreCase("API_GetContactPhone"))
                obj = buildResultLog(functionName, mainwindow.API_GetContactPhone(getParam(s, "name", "")));
            else
            if (functionName.equalsIgnoreCase("API_GetContactSpeedDial"))
                obj = buildResultLog(functionName, mainwindow.API_GetContactSpeedDial(getParam(s, "name", "")));
            else
            if (functionName.equalsIgnoreCase("API_GetContactPresenceStr"))
                obj = buildResultLog(functionName, mainwindow.API_GetContactPresenceStr(getParam(s, "name", "")));
            else
            if (functionName.equalsIgnoreCase("API_GetContactPresence"))
                obj = buildResultLog(functionName, mainwindow.API_GetContactPresence(getParam(s, "name", "")));
            else
            if (functionName.equalsIgnoreCase("API_SetContacts"))
                obj = buildCodeMessage(functionName, mainwindow.API_SetContacts(getParam(s, "contacts", "")));
            else
            if (functionName.equalsIgnoreCase("API_GetContacts"))
                obj = buildResultLog(functionName, mainwindow.API_GetContacts());
            else
            if (functionName.equalsIgnoreCase("API_DelContact"))
                obj = buildCodeMessage(functionName, mainwindow.API_DelContact(getParam(s, "name", "")));
            else
            if (functionName.equalsIgnoreCase("API_AddContact"))
                obj = buildCodeMessage(functionName, mainwindow.API_AddContact(getParam(s, "params", "")));
            else
            if (functionName.equalsIgnoreCase("API_SetContact"))
                obj = buildCodeMessage(functionName, mainwindow.API_SetContact(getParam(s, "name", ""), getParam(s, "params", "")));
            else
            if (functionName.equalsIgnoreCase("API_GetContact"))
                obj = buildResultLog(functionName, mainwindow.API_GetContact(getParam(s, "name", "")));
            else
            if (functionName.equalsIgnoreCase("API_GetContact"))
                obj = buildResultLog(functionName, mainwindow.API_GetContact(getParam(s, "name", "")));
            else
            if (functionName.equalsIgnoreCase("API_ServerInit"))
                obj = buildCodeMessage(functionName, mainwindow.API_ServerInit(getParam(s, "address", "")));
            else
            if (functionName.equalsIgnoreCase("API_CapabilityRequest"))
                obj = buildCodeMessage(functionName, mainwindow.API_CapabilityRequest(getParam(s, "server", ""), getParam(s, "username", "")));
            else
            if (functionName.equalsIgnoreCase("API_SetUUI"))
                obj = buildCodeMessage(functionName, mainwindow.API_SetUUI(getIntParam(s, "line", -1), getParam(s, "value", ""), getIntParam(s, "fortarget", 2)));
            else
            if (functionName.equalsIgnoreCase("API_SetSIPHeader"))
                obj = buildCodeMessage(functionName, mainwindow.API_SetSIPHeader(getIntParam(s, "line", -1), getParam(s, "hdr", "")));
            else
            if (functionName.equalsIgnoreCase("API_SetSDPField"))
                obj = buildCodeMessage(functionName, mainwindow.API_SetSDPField(getIntParam(s, "line", -1), getParam(s, "field", ""), getIntParam(s, "type", 0)));
            else
            if (functionName.equalsIgnoreCase("API_GetSIPHeaderInternal"))
                obj = buildResultLog(functionName, mainwindow.API_GetSIPHeaderInternal(getIntParam(s, "line", -1), getParam(s, "hdr", "")));
            else
            if (functionName.equalsIgnoreCase("API_GetSIPHeader"))
                obj = buildResultLog(functionName, mainwindow.API_GetSIPHeader(getIntParam(s, "line", -1), getParam(s, "hdr", "")));
            else
            if (functionName.equalsIgnoreCase("API_GetSDPField"))
                obj = buildResultLog(functionName, mainwindow.API_GetSDPField(getIntParam(s, "line", -1), getParam(s, "field", "")));
            else
            if (functionName.equalsIgnoreCase("API_GetSIPMessage"))
                obj = buildResultLog(functionName, mainwindow.API_GetSIPMessage(getIntParam(s, "line", -1), getIntParam(s, "dir", 0), getIntParam(s, "type", 0)));
            else
            if (functionName.equalsIgnoreCase("API_SendSIPMessage"))
                obj = buildCodeMessage(functionName, mainwindow.API_SendSIPMessage(getIntParam(s, "line", -1), getParam(s, "msg", ""), getParam(s, "body", ""), getParam(s, "account", ""), getParam(s, "target", "")));
            else
            if (functionName.equalsIgnoreCase("API_SendSIP"))
                obj = buildCodeMessage(functionName, mainwindow.API_SendSIP(getParam(s, "msg", "")));
            else
            if (functionName.equalsIgnoreCase("API_RTPHeaderExtension"))
                obj = buildCodeMessage(functionName, mainwindow.API_RTPHeaderExtension(getIntParam(s, "line", -1), getIntParam(s, "profile", 0), getParam(s, "extension", "")));
            else
            if (functionName.equalsIgnoreCase("API_GetRegFailReason"))
                obj = buildResultLog(functionName, mainwindow.API_GetRegFailReason(getBoolParam(s, "extended", false)));
            else
            if (functionName.equalsIgnoreCase("API_GetDiscReasonText"))
                obj = buildResultLog(functionName, mainwindow.API_GetDiscReasonText(getParam(s, "line", "")));
            else
            if (functionName.equalsIgnoreCase("API_HTTPGet"))
                obj = buildResultLog(functionName, mainwindow.API_HTTPGet(getParam(s, "url", "")));
            else
            if (functionName.equalsIgnoreCase("API_HTTPPost"))
                obj = buildCodeMessage(functionName, mainwindow.API_HTTPPost(getParam(s, "url", ""), getParam(s, "data", "")));
            else
            if (functionName.equalsIgnoreCase("API_HTTPReqAsyncFavafone"))
                obj = buildCodeMessage(functionName, mainwindow.API_HTTPReqAsyncFavafone(getParam(s, "url", ""), getParam(s, "data", "")));
            else
            if (functionName.equalsIgnoreCase("API_HTTPReqAsync"))
                obj = buildCodeMessage(functionName, mainwindow.API_HTTPReqAsync(getParam(s, "url", ""), getParam(s, "data", "")));
            else
            if (functionName.equalsIgnoreCase("API_HTTPReq"))
                obj = buildResultLog(functionName, mainwindow.API_HTTPReq(getParam(s, "url", ""), getParam(s, "data", "")));
            else
            if (functionName.equalsIgnoreCase("API_GetLastRecSIPMessage"))
                obj = buildResultLog(functionName, mainwindow.API_GetLastRecSIPMessage(getParam(s, "line", "")));
            else
            if (functionName.equalsIgnoreCase("API_GetCallerID"))
                obj = buildResultLog(functionName, mainwindow.API_GetCallerID(getIntParam(s, "line", -1)));
            else
            if (functionName.equalsIgnoreCase("API_GetPeerDisplayname"))
                obj = buildResultLog(functionName, mainwindow.API_GetPeer(getIntParam(s, "line", -1)));
            else
            if (functionName.equalsIgnoreCase("API_GetIncomingDisplay"))
                obj = buildResultLog(functionName, mainwindow.API_GetIncomingDisplay(getIntParam(s, "line", -1)));
            else
            if (functionName.equalsIgnoreCase("API_GetPeer"))
                obj = buildResultLog(functionName, mainwindow.API_GetPeer(getIntParam(s, "line", -1)));
            else
            if (functionName.equalsIgnoreCase("API_Exit"))
            {
                obj = "";
                if (PhoneEngine.unregisterOnExit)
                    mainwindow.API_Unregister(0);
                else
                {
                    if (quariviaMain.exitState <= 0)
                        quariviaMain.exitState = 1;
                    mainwindow.API_Exit();
                }
            } else
            if (functionName.equalsIgnoreCase("API_ExitEx"))
            {
                obj = "";
                if (PhoneEngine.unregisterOnExit)
                    mainwindow.API_Unregister(0);
                else
                {
                    if (quariviaMain.exitState <= 0)
                        quariviaMain.exitState = 1;
                    mainwindow.API_ExitEx();
                }
            } else
            if (functionName.equalsIgnoreCase("API_CheckConnection"))
            {
                obj = "";
                mainwindow.API_CheckConnection();
            } else
            if (functionName.equalsIgnoreCase("API_GetConfigHash"))
                obj = buildResultLog(functionName, mainwindow.API_GetConfigHash());
            else
            if (functionName.equalsIgnoreCase("API_DelSettings"))
            {
                obj = "";
                mainwindow.API_DelSettings(getIntParam(s, "level", -1));
            } else
            if (functionName.equalsIgnoreCase("API_ClearCredentials"))
                obj = buildCodeMessage(functionName, mainwindow.API_ClearCredentials());
            else
            if (functionName.equalsIgnoreCase("API_IsOnline"))
                obj = buildResultMessage(functionName, mainwindow.API_IsOnline());
            else
            if (functionName.equalsIgnoreCase("API_IsEncrypted"))
                obj = buildResultMessage(functionName, mainwindow.API_IsEncrypted());
            else
            if (functionName.equalsIgnoreCase("API_IsRegisteredEx"))
                obj = buildResultMessage(functionName, mainwindow.API_IsRegisteredEx());
            else
            if (functionName.equalsIgnoreCase("API_IsRegistered"))
                obj = buildResultMessage(functionName, mainwindow.API_IsRegistered());
            else
            if (functionName.equalsIgnoreCase("API_NeedRatingRequest"))
                obj = buildResultMessage(functionName, mainwindow.API_NeedRatingRequest());
            else
            if (functionName.equalsIgnoreCase("API_IsInCall"))
                obj = buildResultMessage(functionName, mainwindow.API_IsInCall());
            else
            if (functionName.equalsIgnoreCase("API_IsSpeaking"))
                obj = buildResultMessage(functionName, mainwindow.API_IsSpeaking());
            else
            if (functionName.equalsIgnoreCase("API_VAD"))
                obj = buildResultLog(functionName, mainwindow.API_VAD(getIntParam(s, "line", -1)));
            else
            if (functionName.equalsIgnoreCase("API_SetBChange"))
            {
                obj = "";
                mainwindow.API_SetBChange();
            } else
            if (functionName.equalsIgnoreCase("API_SetAChange"))
            {
                obj = "";
                mainwindow.API_SetAChange();
            } else
            if (functionName.equalsIgnoreCase("API_SetXChange"))
            {
                obj = "";
                mainwindow.API_SetXChange(getIntParam(s, "code", -1));
            } else
            if (functionName.equalsIgnoreCase("API_GetCurrentConnectedCallCount"))
                obj = buildCodeMessage(functionName, mainwindow.API_GetCurrentConnectedCallCount());
            else
            if (functionName.equalsIgnoreCase("API_GetLastCallDetails"))
                obj = buildResultLog(functionName, mainwindow.API_GetLastCallDetails());
            else
            if (functionName.equalsIgnoreCase("API_GetMySIPURI"))
                obj = buildResultLog(functionName, mainwindow.API_GetMySIPURI(getBoolParam(s, "all", false)));
            else
            if (functionName.equalsIgnoreCase("API_ShowLog"))
                obj = buildCodeMessage(functionName, mainwindow.API_ShowLog());
            else
            if (functionName.equalsIgnoreCase("API_SaveFileRemote"))
                obj = buildCodeMessage(functionName, mainwindow.API_SaveFileRemote(getParam(s, "filename", ""), getParam(s, "content", "")));
            else
            if (functionName.equalsIgnoreCase("API_LoadFileRemote"))
                obj = buildCodeMessage(functionName, mainwindow.API_LoadFileRemote(getParam(s, "filename", "")));
            else
            if (functionName.equalsIgnoreCase("API_LoadFileRemoteSync"))
                obj = buildResultLog(functionName, mainwindow.API_LoadFileRemoteSync(getParam(s, "filename", "")));
            else
            if (functionName.equalsIgnoreCase("API_SaveFile"))
                obj = buildCodeMessage(functionName, mainwindow.API_SaveFile(getParam(s, "filename", ""), getParam(s, "content", "")));
            else
            if (functionName.equalsIgnoreCase("API_LoadFile"))
                obj = buildResultLog(functionName, mainwindow.API_LoadFile(getParam(s, "filename", "")));
            else
            if (functionName.equalsIgnoreCase("API_PushContactlist"))
                obj = buildCodeMessage(functionName, mainwindow.API_PushContactlist(getParam(s, "userlist", "")));
            else
            if (functionName.equalsIgnoreCase("API_AddLog"))
                obj = buildCodeMessage(functionName, mainwindow.API_AddLog(getIntParam(s, "level", 1), getParam(s, "text", "")));
            else
            if (functionName.equalsIgnoreCase("API_GetBindir"))
                obj = buildResultLog(functionName, mainwindow.API_GetBindir());
            else
            if (functionName.equalsIgnoreCase("API_GetWorkdir"))
                obj = buildResultLog(functionName, mainwindow.API_GetWorkdir());
            else
            if (functionName.equalsIgnoreCase("API_GetAltWorkdir"))
                obj = buildResultLog(functionName, mainwindow.API_GetAltWorkdir());
            else
            if (functionName.equalsIgnoreCase("API_GetLogPath"))
                obj = buildResultLog(functionName, mainwindow.API_GetLogPath());
            else
            if (functionName.equalsIgnoreCase("API_GetLastRecInvite"))
                obj = buildResultLog(functionName, mainwindow.API_GetLastRecInvite());
            else
            if (functionName.equalsIgnoreCase("API_GetLastSentInvite"))
                obj = buildResultLog(functionName, mainwindow.API_GetLastSentInvite());
            else
            if (functionName.equalsIgnoreCase("API_IsIncomingVideo"))
                obj = buildResultMessage(functionName, mainwindow.API_IsIncomingVideo());
            else
            if (functionName.equalsIgnoreCase("API_GetIncomingVideoEndpoint"))
                obj = buildCodeMessage(functionName, mainwindow.API_GetIncomingVideoEndpoint(getIntParam(s, "line", -1)));
            else
            if (functionName.equalsIgnoreCase("API_GetVideoEndpoint"))
                obj = buildCodeMessage(functionName, mainwindow.API_GetVideoEndpoint(getIntParam(s, "line", -1)));
            else
            if (functionName.equalsIgnoreCase("API_GetVideoDeviceList"))
                obj = buildResultLog(functionName, mainwindow.API_GetVideoDeviceList(getIntParam(s, "async", 1), getBoolParam(s, "strict", false)));
            else
            if (functionName.equalsIgnoreCase("API_GetVideoDevice"))
                obj = buildResultLog(functionName, mainwindow.API_GetVideoDevice());
            else
            if (functionName.equalsIgnoreCase("API_SetVideoDevice"))
                obj = buildCodeMessage(functionName, mainwindow.API_SetVideoDevice(getParam(s, "devicename", "")));
            else
            if (functionName.equalsIgnoreCase("API_SetBlacklist"))
                obj = buildCodeMessage(functionName, mainwindow.API_SetBlacklist(getParam(s, "str", "")));
            else
            if (functionName.equalsIgnoreCase("API_GetBlacklist"))
                obj = buildResultLog(functionName, mainwindow.API_GetBlacklist());
            else
            if (functionName.equalsIgnoreCase("API_AddToBlacklist"))
                obj = buildCodeMessage(functionName, mainwindow.API_AddToBlacklist(getParam(s, "str", "")));
            else
            if (functionName.equalsIgnoreCase("API_SetWhitelist"))
                obj = buildCodeMessage(functionName, mainwindow.API_SetWhitelist(getParam(s, "str", "")));
            else
            if (functionName.equalsIgnoreCase("API_GetWhitelist"))
                obj = buildResultLog(functionName, mainwindow.API_GetWhitelist());
            else
            if (functionName.equalsIgnoreCase("API_AddToWhitelist"))
                obj = buildCodeMessage(functionName, mainwindow.API_AddToWhitelist(getParam(s, "str", "")));
            else
            if (functionName.equalsIgnoreCase("API_RecFiles_UploadEx"))
                obj = buildCodeMessage(functionName, mainwindow.API_RecFiles_UploadEx(getParam(s, "filelist", ""), getParam(s, "ftp", "")));
            else
            if (functionName.equalsIgnoreCase("API_RecFiles_Upload"))
                obj = buildCodeMessage(functionName, mainwindow.API_RecFiles_Upload());
            else
            if (functionName.equalsIgnoreCase("API_RecFiles_Clear"))
                obj = buildCodeMessage(functionName, mainwindow.API_RecFiles_Clear());
            else
            if (functionName.equalsIgnoreCase("API_RecFiles_Del"))
                obj = buildCodeMessage(functionName, mainwindow.API_RecFiles_Del());
            else
            if (functionName.equalsIgnoreCase("API_GetGlobalStatus"))
                obj = buildResultLog(functionName, mainwindow.API_GetGlobalStatus());
            else
            if (functionName.equalsIgnoreCase("API_ShouldReset"))
                obj = buildResultMessage(functionName, mainwindow.API_ShouldReset());
            else
            if (functionName.equalsIgnoreCase("API_MightStop"))
                obj = buildResultMessage(functionName, mainwindow.API_MightStop());
            else
            if (functionName.equalsIgnoreCase("API_JSSendTest"))
                obj = buildCodeMessage(functionName, mainwindow.API_JSSendTest(getIntParam(s, "count", 1000)));
            else
            if (functionName.equalsIgnoreCase("API_ShouldResetBeforeCall"))
                obj = buildResultMessage(functionName, mainwindow.API_ShouldResetBeforeCall());
            else
            if (functionName.equalsIgnoreCase("API_NATKeepAlive"))
                obj = buildCodeMessage(functionName, mainwindow.API_NATKeepAlive(getParam(s, "server", "")));
            else
            if (functionName.equalsIgnoreCase("API_Record"))
                obj = buildCodeMessage(functionName, mainwindow.API_Record(getIntParam(s, "record", 1)));
            else
            if (functionName.equalsIgnoreCase("API_ED137PTT"))
                obj = buildCodeMessage(functionName, mainwindow.API_ED137PTT(getIntParam(s, "line", -1), getIntParam(s, "ptt", 1), getIntParam(s, "pttid", -1)));
            else
            if (functionName.equalsIgnoreCase("API_GetProfileStatusText"))
                obj = buildResultLog(functionName, mainwindow.API_GetProfileStatusText(getParam(s, "username", "")));
            else
            if (functionName.equalsIgnoreCase("API_StreamSoundBuff"))
                obj = buildCodeMessage(functionName, mainwindow.API_StreamSoundBuff(getIntParam(s, "start", 1), getIntParam(s, "line", -1), getBytesParam(s, "buff"), getIntParam(s, "len", -1)));
            else
            if (functionName.equalsIgnoreCase("API_GetMedia"))
                obj = buildResultLog(functionName, PhoneEngine.encodeMedia(mainwindow.API_GetMedia(getIntParam(s, "timeout", 0))));
            else
            if (functionName.equalsIgnoreCase("API_GetMAC"))
                obj = buildResultLog(functionName, mainwindow.API_GetMAC());
            else
            if (functionName.equalsIgnoreCase("API_AISend"))
                obj = buildCodeMessage(functionName, mainwindow.API_AISend(getIntParam(s, "line", -1), getParam(s, "msg", ""), getBoolParam(s, "isaudio", false)));
            else
            if (functionName.equalsIgnoreCase("API_AI"))
                obj = buildCodeMessage(functionName, mainwindow.API_AI(getIntParam(s, "line", -1), getIntParam(s, "start", 1), getParam(s, "params", "")));
            else
            if (functionName.equalsIgnoreCase("API_GetAccountRegState"))
            {
                if (s.toLowerCase().contains("uri") && !s.toLowerCase().contains("proxy"))
                    obj = buildCodeMessage(functionName, mainwindow.API_GetAccountRegState(getParam(s, "uri", ""), getParam(s, "proxy", ""), getParam(s, "username", ""), getParam(s, "sipusername", ""), getBoolParam(s, "pushnotify", false), getBoolParam(s, "strict", false)));
                else
                    obj = buildCodeMessage(functionName, mainwindow.API_GetAccountRegState(getParam(s, "domain", ""), getParam(s, "proxy", ""), getParam(s, "username", ""), getParam(s, "sipusername", ""), getBoolParam(s, "pushnotify", false), getBoolParam(s, "strict", false)));
            } else
            if (functionName.equalsIgnoreCase("API_GetAccountRegStateString"))
            {
                if (s.toLowerCase().contains("uri") && !s.toLowerCase().contains("proxy"))
                    obj = buildResultLog(functionName, mainwindow.API_GetAccountRegStateString(getParam(s, "uri", ""), getParam(s, "proxy", ""), getParam(s, "username", ""), getParam(s, "sipusername", ""), getBoolParam(s, "pushnotify", false), getBoolParam(s, "strict", false)));
                else
                    obj = buildResultLog(functionName, mainwindow.API_GetAccountRegStateString(getParam(s, "domain", ""), getParam(s, "proxy", ""), getParam(s, "username", ""), getParam(s, "sipusername", ""), getBoolParam(s, "pushnotify", false), getBoolParam(s, "strict", false)));
            } else
            if (functionName.equalsIgnoreCase("API_AddAccount"))
            {
                if (s.toLowerCase().contains("uri") && !s.toLowerCase().contains("proxy"))
                    obj = buildCodeMessage(functionName, mainwindow.API_AddAccount(getParam(s, "uri", ""), getParam(s, "proxy", ""), getParam(s, "username", ""), getParam(s, "sipusername", ""), getParam(s, "displayname", ""), getParam(s, "password", ""), getIntParam(s, "transport", -1), getIntParam(s, "registerinterval", -1), getIntParam(s, "ismain", -1)));
                else
                    obj = buildCodeMessage(functionName, mainwindow.API_AddAccount(getParam(s, "server", ""), getParam(s, "proxy", ""), getParam(s, "username", ""), getParam(s, "sipusername", ""), getParam(s, "displayname", ""), getParam(s, "password", ""), getIntParam(s, "transport", -1), getIntParam(s, "registerinterval", -1), getIntParam(s, "ismain", -1)));
            } else
            if (functionName.equalsIgnoreCase("API_SetAccount"))
            {
                if (s.toLowerCase().contains("uri") && !s.toLowerCase().contains("proxy"))
                    obj = buildCodeMessage(functionName, mainwindow.API_SetAccount(getParam(s, "uri", ""), getParam(s, "proxy", ""), getParam(s, "username", ""), getParam(s, "sipusername", ""), getParam(s, "displayname", ""), getParam(s, "password", ""), getIntParam(s, "transport", -1), getIntParam(s, "registerinterval", -1), getIntParam(s, "ismain", -1)));
                else
                    obj = buildCodeMessage(functionName, mainwindow.API_SetAccount(getParam(s, "server", ""), getParam(s, "proxy", ""), getParam(s, "username", ""), getParam(s, "sipusername", ""), getParam(s, "displayname", ""), getParam(s, "password", ""), getIntParam(s, "transport", -1), getIntParam(s, "registerinterval", -1), getIntParam(s, "ismain", -1)));
            } else
            if (functionName.equalsIgnoreCase("API_GetAccount"))
                obj = buildResultLog(functionName, mainwindow.API_GetAccount(getParam(s, "uri", ""), getBoolParam(s, "strict", false)));
            else
            if (functionName.equalsIgnoreCase("API_DelAccount"))
                obj = buildCodeMessage(functionName, mainwindow.API_DelAccount(getParam(s, "uri", ""), getBoolParam(s, "unregister", true)));
            else
            if (functionName.equalsIgnoreCase("API_ListAccounts"))
                obj = buildResultLog(functionName, mainwindow.API_ListAccounts(getIntParam(s, "format", 2), getParam(s, "markmain", ""), getBoolParam(s, "withstatus", false), getParam(s, "separator", ";")));
            else
            if (functionName.equalsIgnoreCase("API_GetMainAccount"))
                obj = buildResultLog(functionName, mainwindow.API_GetMainAccount(getBoolParam(s, "strict", true), getIntParam(s, "format", 2)));
            else
            if (functionName.equalsIgnoreCase("API_SetMainAccount"))
                obj = buildCodeMessage(functionName, mainwindow.API_SetMainAccount(getParam(s, "uri", "")));
            else
            if (functionName.equalsIgnoreCase("API_GetAccountForLine"))
                obj = buildResultLog(functionName, mainwindow.API_GetAccountForLine(getIntParam(s, "line", -1), getBoolParam(s, "strict", false), getIntParam(s, "format", 2)));
            else
            if (functionName.equalsIgnoreCase("extcmd_version"))
                obj = buildResultLog(functionName, (new StringBuilder()).append("OK: version: ").append(PhoneEngine.intToString(PhoneEngine.versionCode)).append(" eov").toString());
            else
            if (functionName.equalsIgnoreCase("extcmd_exit"))
                obj = buildCodeMessage(functionName, mainwindow.API_Unregister(0));
            else
            if (functionName.equalsIgnoreCase("extcmd_test"))
                obj = buildResultLog(functionName, (new StringBuilder()).append("OK: extcmd_test version: ").append(PhoneEngine.intToString(PhoneEngine.versionCode)).append(" eov").toString());
            else
            if (functionName.equalsIgnoreCase("extcmd_reset"))
                obj = buildCodeMessage(functionName, mainwindow.API_ReStart());
            else
            if (functionName.equalsIgnoreCase("extcmd_popup"))
            {
                boolean flag2 = false;
                Endpoint endpoint;
                if (api.callStack != null && (endpoint = api.callStack.GetEpWithIncomingCall()) != null)
                {
                    api.incomingCallFlag = 1;
                    mainwindow.account = endpoint;
                    flag2 = true;
                    obj = buildResultLog(functionName, "OK: extcmd_popup from jv");
                }
                if (!flag2)
                    obj = buildResultLog(functionName, "ERROR: extcmd_popup from jv no incoming call");
            } else
            if (functionName.equalsIgnoreCase("extcmd_poll"))
                obj = buildResultLog(functionName, mainwindow.API_Poll());
            else
            if (functionName.equalsIgnoreCase("extcmd_savedata") && s.contains("extcmd_savedata="))
            {
                String s1;
                String s3;
                s1 = api.extractValue(s, "extcmd_savedata=");
                s1 = api.cutBefore(s1, "\r", true).trim();
                s1 = api.cutBefore(s1, "\n", true).trim();
                s1 = api.cutBefore(s1, " HTTP", true).trim();
                s1 = api.cutBefore(s1, "&", true).trim();
                s1 = api.cutBefore(s1, " ", true).trim();
                if (s1.length() <= 0)
                    s1 = "nofilename";
                if (!s1.contains(".wpd"))
                    s1 = (new StringBuilder()).append(s1).append(".wpd").toString();
                s3 = s1;
                if (api.saveDirectory.length() > 0 && !s1.contains(api.saveDirectory) && (api.altDirectory.length() <= 0 || s1.charAt(0) != api.altDirectory.charAt(0)))
                    s1 = (new StringBuilder()).append(api.saveDirectory).append(s1).toString();
                if (!isInsideDataFolder(s1))
                    return (new StringBuilder()).append("ERROR: invalid file name: ").append(s3).toString();
                String s4 = s;
                if (s.contains("BOFFILE") && s4.contains("EOFFILE"))
                    s4 = api.extractBetween(s, "BOFFILE", "EOFFILE", false);
                else
                if (s4.contains("EOFFILE"))
                    return "ERROR: no bof file";
                api.saveFileData(s4, s1);
                obj = (new StringBuilder()).append("OK: file save as ").append(s3).toString();
            } else
            if (functionName.equalsIgnoreCase("extcmd_loaddata") && s.contains("extcmd_loaddata="))
            {
                String s1;
                String s5;
                s1 = api.extractValue(s, "extcmd_loaddata=");
                s1 = api.cutBefore(s1, "\r", true).trim();
                s1 = api.cutBefore(s1, "\n", true).trim();
                s1 = api.cutBefore(s1, " HTTP", true).trim();
                s1 = api.cutBefore(s1, "&", true).trim();
                s1 = api.cutBefore(s1, " ", true).trim();
                if (s1.length() <= 0)
                    s1 = "nofilename";
                if (!s1.contains(".wpd"))
                    s1 = (new StringBuilder()).append(s1).append(".wpd").toString();
                s5 = s1;
                if (api.saveDirectory.length() > 0 && !s1.contains(api.saveDirectory) && (api.altDirectory.length() <= 0 || s1.charAt(0) != api.altDirectory.charAt(0)))
                    s1 = (new StringBuilder()).append(api.saveDirectory).append(s1).toString();
                if (!isInsideDataFolder(s1))
                    return (new StringBuilder()).append("ERROR: invalid file name: ").append(s5).toString();
                if (!api.fileExists(s1))
                    return (new StringBuilder()).append("ERROR: file not found: ").append(s5).toString();
                s1 = api.readFileText(s1, false);
                if (s1.length() <= 0)
                    return (new StringBuilder()).append("ERROR: empty file: ").append(s5).toString();
                return s1;
            } else
            {
                errorFlag = true;
                if (api.logLevel >= 5)
                    logWpapi(5, (new StringBuilder()).append("WARNING,wpapi invalid command: ").append(functionName).toString());
                obj = (new StringBuilder()).append("ERROR: no such function ").append(functionName).toString();
            }
            if (PhoneEngine.resultLogLevel > 0 && obj.length() > 0)
            {
                i = 11;
                int k1 = getIntParam(s, "requestid", -1);
                i = 12;
                api.sendApiResult((new StringBuilder()).append("APIRESULT,").append(PhoneEngine.intToString(k1)).append(",").append(functionName).append(",").append(obj).toString(), 345);
            }
        }
        catch (Throwable throwable)
        {
            errorFlag = true;
            obj = "ERROR: exception occured";
            api.logError(4, (new StringBuilder()).append("(wpapi) ProcessCommand (").append(PhoneEngine.intToString(i)).append(")").toString(), throwable);
        }
        return obj;
    }

}
