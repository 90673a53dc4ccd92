/*
 * start builds an Apache FtpServer on Engine.ftpPort and allows anonymous connections at the
 * connection level, which leaves the login decision to Users. Users builds a fresh BaseUser on
 * each lookup from Engine's current fields. start, stop and isRunning all share the static server
 * field under the class lock.
 */
package com.gardatro.phonedisk.engine;

import com.gardatro.phonedisk.EEnableType;
import com.gardatro.phonedisk.Phonedisk;

import org.apache.ftpserver.ConnectionConfigFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authentication;
import org.apache.ftpserver.ftplet.AuthenticationFailedException;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.User;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.AnonymousAuthentication;
import org.apache.ftpserver.usermanager.UsernamePasswordAuthentication;
import org.apache.ftpserver.usermanager.impl.AbstractUserManager;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission;
import org.apache.ftpserver.usermanager.impl.TransferRatePermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.util.ArrayList;
import java.util.List;

/**
 * A stand-in for libphonedisk's FTP server (Apache FtpServer): home the shared folder, the config's
 * user and password, "anonymous" when EEnableFtpAnonymous is on (write when EEnableUpload is on).
 * Logins read the current settings, so changes apply without a restart.
 */
final class FtpEngine {
    private static FtpServer server;

    static synchronized boolean isRunning() {
        return server != null;
    }

    /** False when the server can't start (e.g. the port is taken). */
    static synchronized boolean start() {
        if (server != null) {
            return true;
        }
        FtpServerFactory f = new FtpServerFactory();
        ListenerFactory l = new ListenerFactory();
        l.setPort(Engine.ftpPort);
        f.addListener("default", l.createListener());
        ConnectionConfigFactory c = new ConnectionConfigFactory();
        c.setAnonymousLoginEnabled(true);
        f.setConnectionConfig(c.createConnectionConfig());
        f.setUserManager(new Users());
        FtpServer s = f.createServer();
        try {
            s.start();
        } catch (Exception e) {
            Engine.print("StartFtp port " + Engine.ftpPort + ": " + e);
            s.stop();
            return false;
        }
        server = s;
        return true;
    }

    static synchronized boolean stop() {
        if (server == null) {
            return false;
        }
        server.stop();
        server = null;
        return true;
    }

    static String visitAddr() {
        String ip = Phonedisk.GetLocalIP();
        return ip.isEmpty() ? "" : "ftp://" + ip + ":" + Engine.ftpPort + "/";
    }

    private static class Users extends AbstractUserManager {
        private static User user(String name) {
            BaseUser u = new BaseUser();
            u.setName(name);
            u.setHomeDirectory(Engine.visitPath);
            List<Authority> a = new ArrayList<>();
            a.add(new ConcurrentLoginPermission(0, 0));
            a.add(new TransferRatePermission(0, 0));
            if (Engine.flag(EEnableType.EEnableUpload)) {
                a.add(new WritePermission());
            }
            u.setAuthorities(a);
            return u;
        }

        @Override
        public User getUserByName(String name) {
            boolean known = !Engine.ftpUser.isEmpty() && Engine.ftpUser.equals(name);
            boolean anon = "anonymous".equals(name) && Engine.flag(EEnableType.EEnableFtpAnonymous);
            return known || anon ? user(name) : null;
        }

        @Override
        public String[] getAllUserNames() {
            return Engine.ftpUser.isEmpty() ? new String[0] : new String[]{Engine.ftpUser};
        }

        @Override
        public void delete(String name) {
        }

        @Override
        public void save(User user) {
        }

        @Override
        public boolean doesExist(String name) {
            return getUserByName(name) != null;
        }

        @Override
        public User authenticate(Authentication auth) throws AuthenticationFailedException {
            if (auth instanceof UsernamePasswordAuthentication) {
                UsernamePasswordAuthentication up = (UsernamePasswordAuthentication) auth;
                if (!Engine.ftpUser.isEmpty() && Engine.ftpUser.equals(up.getUsername())
                        && Engine.ftpPassword.equals(up.getPassword())) {
                    return user(Engine.ftpUser);
                }
            } else if (auth instanceof AnonymousAuthentication && Engine.flag(EEnableType.EEnableFtpAnonymous)) {
                return user("anonymous");
            }
            throw new AuthenticationFailedException("Authentication failed");
        }
    }
}
