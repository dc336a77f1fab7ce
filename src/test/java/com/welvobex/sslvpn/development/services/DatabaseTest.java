package com.welvobex.sslvpn.development.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;


import com.welvobex.sslvpn.development.model.CertInfo;
import com.welvobex.sslvpn.development.model.LoginInfo;
import com.welvobex.sslvpn.development.model.Setting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static LoginInfo gateway(String host, String user, String pwd, String time) {
        LoginInfo info = new LoginInfo();
        info.setHost(host);
        info.setPort(8443);
        info.set_save_gatway(1);
        info.set_save_pwd(1);
        info.setCerts_type(1);
        info.setServername("local");
        info.setUsername(user);
        info.setUserpwd(pwd);
        info.setAdd_time(time);
        return info;
    }

    @Test
    public void gatewayRowsAreSavedEncodedFoundUpdatedAndDeleted() {
        LoginInfoDB db = LoginInfoDB.getInstance(context);
        assertTrue(db.insert(gateway("127.0.0.1", "alice", "secret-password-1", "2026-01-01 10:00:00")));
        db.insert(gateway("10.9.9.9", "bob", "x", "2026-01-01 09:00:00"));

        Cursor raw = db.getReadableDatabase().rawQuery("select userpwd from loginInfo where host=?", new String[]{"127.0.0.1"});
        raw.moveToFirst();
        assertNotEquals("secret-password-1", raw.getString(0));
        raw.close();

        LoginInfo found = db.findByHost("127.0.0.1");
        assertEquals("alice", found.getUsername());
        assertEquals("secret-password-1", found.getUserpwd());
        assertEquals(8443, found.getPort());

        found.setUserpwd("changed-password-22");
        assertTrue(db.update(found));
        assertEquals("changed-password-22", db.findByHost("127.0.0.1").getUserpwd());
        assertTrue(db.findHost().contains("10.9.9.9"));

        assertEquals(1, db.delete("127.0.0.1"));
        assertNull(db.findByHost("127.0.0.1"));
    }

    @Test
    public void certificatePasswordsAndSettingsRoundTrip() {
        CertsDB certs = new CertsDB(context);
        CertInfo cert = new CertInfo();
        cert.setFilename("/sdcard/user.p12");
        cert.setPassword("p12-pass");
        certs.insert(cert);
        CertInfo saved = certs.findByFilename("/sdcard/user.p12");
        assertEquals("p12-pass", saved.getPassword());
        saved.setPassword("other");
        certs.update(saved);
        assertEquals("other", certs.findByFilename("/sdcard/user.p12").getPassword());
        certs.deleteByName("/sdcard/user.p12");
        assertNull(certs.findByFilename("/sdcard/user.p12"));

        SettingDB settings = new SettingDB(context);
        settings.initHelp();
        Setting help = settings.findByParamcode("2001");
        assertEquals("0", help.getParamvalue());
        help.setParamvalue("1");
        assertTrue(settings.update(help));
        assertEquals("1", settings.findById(help.getId()).getParamvalue());
    }
}
