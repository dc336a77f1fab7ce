package com.welvobex.sslvpn.development.thread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.welvobex.secmobi.model.HttpsRequestUtils;
import com.welvobex.sslvpn.development.model.AuthServer;
import com.welvobex.sslvpn.development.model.DeleteService;
import com.welvobex.sslvpn.development.model.GetPortal;
import com.welvobex.sslvpn.development.model.LoginChoice;
import com.welvobex.sslvpn.development.model.LoginRequest;
import com.welvobex.sslvpn.development.model.LoginResponse;
import com.welvobex.sslvpn.development.model.LogoutReqRsp;
import com.welvobex.sslvpn.development.model.PutHostBind;
import com.welvobex.sslvpn.development.model.ServiceExt;
import com.welvobex.sslvpn.development.model.SmsSend;
import com.welvobex.sslvpn.development.model.SubAuth;
import com.welvobex.sslvpn.development.model.UpdatePassword;
import com.welvobex.sslvpn.development.model.UserCertApplyInfo;
import com.welvobex.sslvpn.development.model.UserCertDownloadInfo;
import com.welvobex.sslvpn.development.model.UserCertLicenseStatusInfo;
import com.welvobex.sslvpn.development.model.UserDataRequest;
import com.welvobex.sslvpn.development.model.UserDataResponse;
import com.welvobex.sslvpn.development.services.UpdateManager;
import com.welvobex.sslvpn.development.tool.CopyDirectory;
import com.welvobex.sslvpn.development.tool.PublicData;
import com.welvobex.sslvpn.development.tool.UserData;
import com.secure.sportal.gateway.GatewayBroker;
import com.secure.sportal.gateway.msg.GatewayReq;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.AppDriver;

/** The SAC messages of the thread classes, each answered by the stand-in gateway started here. */
@RunWith(RobolectricTestRunner.class)
public class GatewayMessagesTest {
    private static final int OK = 1, FAIL = 2;
    private static final String IP = "127.0.0.1", ZEROS = "00000000000000000000000000000000";
    private AppDriver driver;
    private int port;
    private Message got;
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            got = Message.obtain(msg);
        }
    };

    @Before
    public void setUp() throws Exception {
        driver = new AppDriver();
        port = driver.gateway.getPort();
    }

    @After
    public void tearDown() throws Exception {
        UpdateManager.sealMask = false;
        driver.stop();
    }

    /** Starts the thread and idles the main looper until it posts; returns what it posted with that flag. */
    private Object run(Thread thread, int what) {
        got = null;
        thread.start();
        assertTrue("no message", AppDriver.idleUntil(() -> got != null, 30));
        assertEquals(what, got.what);
        return got.obj;
    }

    private GetPortal portal() {
        return (GetPortal) run(new PortalThread(handler, OK, FAIL, IP, port), OK);
    }

    /** A login as LoginActivity builds it from the chosen server of the portal. */
    private LoginResponse login(String user, String password, int subId) {
        AuthServer server = null;
        for (AuthServer s : portal().getAuthsvr_list())
            if (s.getSubId() == subId) server = s;
        LoginRequest request = new LoginRequest();
        request.setListAuther_id(server.getId());
        request.setAuther_id(server.getSubId());
        request.setAuther_type(server.getSubType());
        request.setAuther_name(server.getSubName());
        request.setUsertype(2);
        request.setName(user);
        request.setPassword(password);
        request.setCertpath("");
        request.setVpn_ip(IP);
        return (LoginResponse) run(new LoginThread(handler, OK, FAIL, IP, port, request), OK);
    }

    /** The heartbeat as MainPageActivity sends it. */
    private int heartbeat(String ticket) {
        GatewayReq req = new GatewayReq("sac_heartbeat");
        req.ticket_str = ticket;
        return GatewayBroker.request(req, IP, port, IP).errcode;
    }

    private UserDataResponse userData(String ticket, String mac) {
        UserDataRequest request = new UserDataRequest();
        request.setStringTicket(ticket);
        request.setIpaddr(IP);
        request.setPort(port);
        request.setMac_hwaddr_count(1);
        request.setMac_hwaddr_list(new ArrayList<String>(Arrays.asList(mac)));
        return (UserDataResponse) run(new UserDataThread(handler, OK, FAIL, IP, port, request), OK);
    }

    private static List<String> names(UserDataResponse data) {
        List<String> names = new ArrayList<String>();
        for (ServiceExt s : data.getService_ext_list())
            names.add(s.getService_name());
        return names;
    }

    /** As ChangePassActivity.initPassword sends it: the login ticket (or zeros) and the sub-server 1. */
    private int changePassword(String ticket, String user, String oldPass, String newPass) {
        UpdatePassword update = new UpdatePassword();
        update.setTicket(new byte[32]);
        update.setStringTicket(ticket);
        update.setUserName(user);
        update.setUserType(2);
        update.setAuthser_id(1);
        update.setPassword_old(oldPass);
        update.setPassword_new(newPass);
        return ((UpdatePassword) run(new UpdatePasswordThread(handler, OK, FAIL, IP, port, update), OK)).getResult();
    }

    @Test
    public void portalListsItsServersAndLoginChecksThePassword() {
        GetPortal portal = portal();
        assertEquals(0, portal.getResult());
        List<String> subs = new ArrayList<String>();
        for (AuthServer s : portal.getAuthsvr_list())
            subs.add(s.getSubName() + "/" + s.getSubType());
        assertTrue(subs.containsAll(Arrays.asList("Local password/0", "User certificate/5", "Password + token/16", "Scan to log in/18")));
        assertTrue(!subs.contains("SMS code/9")); // a second factor only, not offered for the first login
        assertEquals(8, portal.getPasswdPolicy().getPassMin());

        LoginResponse alice = login("alice", "Alice2024", 1);
        assertEquals(0, alice.getResult());
        assertTrue(alice.getStringTicket().matches("[0-9a-f]{64}"));
        assertEquals(0, alice.getAuthNextFlag());
        assertEquals("alice", alice.getUser_name());

        LoginResponse wrong = login("alice", "alice2024", 1);
        assertEquals(0x02000401, wrong.getResult());
        assertNull(wrong.getStringTicket());
        assertEquals(0x02000402, login("nobody", "Alice2024", 1).getResult());

        // henry is online elsewhere: the login says so and the choice to go on ends the other session
        LoginResponse henry = login("henry", "Henry2024", 1);
        assertEquals(1, henry.getIf_login_repeat());
        LoginChoice choice = new LoginChoice();
        choice.setStringTicket(henry.getStringTicket());
        choice.setChoice(1);
        assertEquals(0, ((LoginChoice) run(new LoginChoiceThread(handler, OK, FAIL, IP, port, choice), OK)).getResult());
        assertTrue(driver.gateway.getLog().toString().contains("session of henry ended by a new login"));
    }

    @Test
    public void userDataHostBindAndServiceDeletion() {
        String ticket = login("alice", "Alice2024", 1).getStringTicket();
        UserDataResponse data = userData(ticket, "02:00:00:00:00:01");
        assertEquals(0, data.getResult());
        assertTrue(names(data).containsAll(Arrays.asList("OA portal", "Build desktop", "My desktop")));

        DeleteService delete = new DeleteService();
        delete.setStringTicket(ticket);
        delete.setServiceid(6);
        delete.setService_name("My desktop");
        assertEquals(0, ((DeleteService) run(new DeleteServiceThread(handler, OK, FAIL, IP, port, delete), OK)).getResult());
        assertTrue(!names(userData(ticket, "02:00:00:00:00:01")).contains("My desktop"));
        delete.setServiceid(4); // the administrator's desktop is not the user's to delete
        assertEquals(0x02000406, ((DeleteService) run(new DeleteServiceThread(handler, OK, FAIL, IP, port, delete), OK)).getResult());

        // ivan's account is bound to a device: the first user data asks for the binding
        String ivan = login("ivan", "Ivan2024", 1).getStringTicket();
        assertEquals(1, userData(ivan, "02:00:00:00:00:09").getHbd_flag());
        PutHostBind bind = new PutHostBind();
        bind.setStringTicket(ivan);
        bind.setHostcheck(0);
        bind.setMac_hwaddr_count(1);
        bind.setMac_hwaddr_list(new ArrayList<String>(Arrays.asList("02:00:00:00:00:09")));
        assertEquals(0, ((PutHostBind) run(new PutHostBindThread(handler, OK, FAIL, IP, port, bind), OK)).getResult());
        assertEquals(0, userData(ivan, "02:00:00:00:00:09").getHbd_flag());
        assertEquals(1, userData(ivan, "02:00:00:00:00:0a").getHbd_flag());
    }

    @Test
    public void logoutEndsTheSessionAndTheHeartbeatIsRefused() {
        String ticket = login("alice", "Alice2024", 1).getStringTicket();
        assertEquals(0, heartbeat(ticket));
        LogoutReqRsp logout = new LogoutReqRsp();
        logout.setStringTicket(ticket);
        logout.setErrno(0);
        run(new LogoutThread(handler, OK, FAIL, IP, port, logout), OK);
        assertEquals(0x404, heartbeat(ticket) & 0xffff);
        assertEquals(0x02000404, userData(ticket, "02:00:00:00:00:01").getResult());
    }

    @Test
    public void passwordChangeIsWhatTheNextLoginNeeds() {
        assertEquals(0x0200041E, login("erin", "Erin2024", 1).getResult()); // must change it first
        assertEquals(0x02000410, changePassword(ZEROS, "erin", "erin2024", "Erin2025x"));
        assertEquals(0x02000411, changePassword(ZEROS, "erin", "Erin2024", "erin2025x")); // no capital letter
        assertEquals(0, changePassword(ZEROS, "erin", "Erin2024", "Erin2025x"));
        assertEquals(0x02000401, login("erin", "Erin2024", 1).getResult());
        assertEquals(0, login("erin", "Erin2025x", 1).getResult());

        // frank's initial password: set with the login's ticket and no old password
        LoginResponse frank = login("frank", "Frank2024", 1);
        assertEquals(0x0200041A, frank.getResult());
        assertEquals(0, changePassword(frank.getStringTicket(), "frank", "", "Frank2025x"));
        assertEquals(0, login("frank", "Frank2025x", 1).getResult());

        UpdateManager.sealMask = true; // older gateways take the binary message
        assertEquals(0x02000410, changePassword(ZEROS, "alice", "Alice2023", "Alice2025"));
        assertEquals(0, changePassword(ZEROS, "alice", "Alice2024", "Alice2025"));
        assertEquals(0, login("alice", "Alice2025", 1).getResult());
    }

    @Test
    public void smsSecondFactorAndAdministratorApproval() {
        LoginResponse bob = login("bob", "Bob2024x", 1);
        assertEquals(1, bob.getAuthNextFlag());
        assertEquals(9, bob.getSubAuthType());
        assertEquals("13800000002", bob.getCellPhone());
        assertEquals(0x404, heartbeat(bob.getStringTicket()) & 0xffff); // not in before the code

        SmsSend send = new SmsSend();
        send.setStringTicket(bob.getStringTicket());
        send.setSend_type("1");
        send.setPhone(bob.getCellPhone());
        assertEquals(0, ((SmsSend) run(new SmsSendThread(handler, OK, FAIL, IP, port, send), OK)).getResult());
        String line = driver.gateway.getLog().get(driver.gateway.getLog().size() - 1);
        String code = line.substring(line.length() - 6);

        SubAuth sub = new SubAuth();
        sub.setStringTicket(bob.getStringTicket());
        sub.setListAuther_id(bob.getAuthID());
        sub.setAuther_id(bob.getSubAuthID());
        sub.setAuther_type(bob.getSubAuthType());
        sub.setUsertype(2);
        sub.setName(bob.getSubUserName());
        sub.setCertpath("");
        sub.setPassword(code.equals("000000") ? "000001" : "000000");
        assertEquals(0x02000409, ((LoginResponse) run(new SubAuthThread(handler, OK, FAIL, IP, port, sub), OK)).getResult());
        sub.setPassword(code);
        LoginResponse in = (LoginResponse) run(new SubAuthThread(handler, OK, FAIL, IP, port, sub), OK);
        assertEquals(0, in.getResult());
        assertEquals(0, heartbeat(in.getStringTicket()));

        // dave's login waits for the administrator: request (531), then poll (533) until approved
        LoginResponse dave = login("dave", "Dave2024", 1);
        assertEquals(1, dave.getSMSAuzFlag());
        UserData userData = new UserData();
        userData.setIp(IP);
        userData.setPort(port);
        userData.setLoginResponse(dave);
        run(new SmsAuzThread(handler, 533, 534, userData), 534);
        run(new SmsAuzThread(handler, 531, 532, userData), 531);
        assertTrue(AppDriver.idleUntil(() -> {
            got = null;
            new SmsAuzThread(handler, 533, 534, userData).start();
            AppDriver.idleUntil(() -> got != null, 10);
            return got != null && got.what == 533;
        }, 15));
        assertEquals(0, heartbeat(dave.getStringTicket()));
    }

    @Test
    public void certificateApplyStatusAndDownload() throws Exception {
        UserCertApplyInfo apply = new UserCertApplyInfo();
        apply.setName("grace");
        apply.setPasswd("secret1");
        apply.setCountries("CN");
        apply.setProvinces("");
        apply.setCity("");
        apply.setCompany("Corp");
        apply.setDepartment("");
        apply.setEmail("");
        apply.setData("");
        apply.setDays(30);
        UserCertApplyInfo applied = (UserCertApplyInfo) run(new UserApplyCertThread(handler, OK, FAIL, IP, port, apply), OK);
        assertEquals(0, applied.getResult());
        String license = applied.getCertLicense();
        assertTrue(license.matches("[0-9A-F]{16}"));

        UserCertLicenseStatusInfo status = (UserCertLicenseStatusInfo) run(
                new UserDownloadCertStatusThread(handler, OK, FAIL, IP, port, new String[] { license, "UNKNOWN" }), OK);
        assertEquals(1, status.getArrayList().get(0).get("licenseStatus"));
        assertEquals(3, status.getArrayList().get(1).get("licenseStatus"));

        UserCertDownloadInfo download = new UserCertDownloadInfo();
        download.setCertLicense(license);
        UserCertDownloadInfo issued = (UserCertDownloadInfo) run(new UserDownloadCertThread(handler, OK, FAIL, IP, port, download), OK);
        assertEquals(0, issued.getResult());
        assertEquals("/usr/local/cert/grace.p12", issued.getCertPath());
        // then fetched over HTTPS as ApplyCertActivity.downloadCert does: a PKCS12 for grace, under her password
        File p12 = new File(RuntimeEnvironment.getApplication().getCacheDir(), "grace.p12");
        assertEquals(0, CopyDirectory.downFileFromServer("https://" + IP + ":" + port
                + "/d.php?token=YOUR_DOWNLOAD_TOKEN&sn=" + license, p12.getPath()));
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(p12)) {
            store.load(in, "secret1".toCharArray());
        }
        assertTrue(((X509Certificate) store.getCertificate("user")).getSubjectX500Principal().getName().startsWith("CN=grace"));
        download.setCertLicense("UNKNOWN");
        assertEquals(0x02000408, ((UserCertDownloadInfo) run(new UserDownloadCertThread(handler, OK, FAIL, IP, port, download), OK)).getResult());

        apply.setPasswd("12345"); // shorter than six
        assertEquals(0x000004FD, ((UserCertApplyInfo) run(new UserApplyCertThread(handler, OK, FAIL, IP, port, apply), OK)).getResult());
    }

    @Test
    public void ssoScriptIsFetchedTrustingTheGatewaysCertificate() {
        // as MainPageActivity asks for it; HttpsRequestUtils checks the gateway against the platform's
        // trust store, which holds the gateway's certificate (pom: javax.net.ssl.trustStore)
        HttpsRequestUtils.getSsoInjectScript("https://" + IP + ":" + port + "/" + "fw/down.php?type=sso-js");
        assertTrue(AppDriver.idleUntil(() -> PublicData.ssoInjectScript.contains("%PARAM_NAME%"), 20));
    }
}
