package quarivia;

import java.util.*;

/** The SIP thread and its endpoint list. */
public class MainThread
{
    PhoneEngine core;
    Vector<Endpoint> eplist;
    String statusText = "";
    int waitforconnectoop = 0;

    public void AddToEpList(Endpoint p0) {
        PhoneEngine.missing("MainThread.AddToEpList");
    }

    public void addTransport(Object p0, Object p1, TTLS p2, Object p3) {
        PhoneEngine.missing("MainThread.addTransport");
    }

    public void AsyncAction(int p0) {
        PhoneEngine.missing("MainThread.AsyncAction");
    }

    public void AsyncAction(int p0, Endpoint p1, int p2, String p3, String p4) {
        PhoneEngine.missing("MainThread.AsyncAction");
    }

    public void AsyncAction(int p0, Endpoint p1, int p2, String p3, String p4, Object p5) {
        PhoneEngine.missing("MainThread.AsyncAction");
    }

    public boolean CanSendDtmf() {
        PhoneEngine.missing("MainThread.CanSendDtmf");
        return false;
    }

    public void DetectLANPeers() {
        PhoneEngine.missing("MainThread.DetectLANPeers");
    }

    public Endpoint GetEpInCall(boolean p0) {
        PhoneEngine.missing("MainThread.GetEpInCall");
        return null;
    }

    public Endpoint GetEpRegister() {
        PhoneEngine.missing("MainThread.GetEpRegister");
        return null;
    }

    public Endpoint GetEPWithCall(int p0, boolean p1) {
        PhoneEngine.missing("MainThread.GetEPWithCall");
        return null;
    }

    public Endpoint GetEpWithIncomingCall() {
        PhoneEngine.missing("MainThread.GetEpWithIncomingCall");
        return null;
    }

    public Endpoint GetLineEp(int p0, boolean p1) {
        PhoneEngine.missing("MainThread.GetLineEp");
        return null;
    }

    public Endpoint GetLineEpEx(int p0, boolean p1) {
        PhoneEngine.missing("MainThread.GetLineEpEx");
        return null;
    }

    public boolean HasCallInprogress() {
        PhoneEngine.missing("MainThread.HasCallInprogress");
        return false;
    }

    public boolean HasCallInSpeaking() {
        PhoneEngine.missing("MainThread.HasCallInSpeaking");
        return false;
    }

    public boolean HasEpInCall() {
        PhoneEngine.missing("MainThread.HasEpInCall");
        return false;
    }

    public boolean isRunning() {
        PhoneEngine.missing("MainThread.isRunning");
        return false;
    }

    public void PreInit() {
        PhoneEngine.missing("MainThread.PreInit");
    }

    public boolean Receive(String p0, int p1, byte[] p2, int p3, int p4, int p5, Object p6, Object p7, TTLS p8, TCPServerClient p9) {
        PhoneEngine.missing("MainThread.Receive");
        return false;
    }

    public void RegisterFCM(long p0, String p1) {
        PhoneEngine.missing("MainThread.RegisterFCM");
    }

    public void ReInit(boolean p0, int p1) {
        PhoneEngine.missing("MainThread.ReInit");
    }

    public void SendDTMF(String p0) {
        PhoneEngine.missing("MainThread.SendDTMF");
    }

    public void setTransports(TUDP p0, TTCP p1, TTLS p2, TCPServer p3) {
        PhoneEngine.missing("MainThread.setTransports");
    }

    public void reset() {
        PhoneEngine.missing("MainThread.reset");
    }
}
