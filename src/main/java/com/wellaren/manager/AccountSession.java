package com.wellaren.manager;

import com.wellaren.model.forum.Account;
import com.wellaren.service.ForumService;
import com.wellaren.service.ForumService.ForumServiceResult;
import com.wellaren.util.ErrorLogger;

/**
 * The signed-in session: which module's account it works with, and the session id and cookie that
 * the forum server gave at sign-in.
 */
public class AccountSession {
    public String sessionId;
    public String sessionCookie;
    private final ForumManager forumManager;
    private Account account;

    public AccountSession(ForumManager forumManager) {
        this.forumManager = forumManager;
    }

    /** The module's account, which this session then works with. */
    public Account getAccount(long moduleId) {
        account = forumManager.getModule(moduleId);
        return account;
    }

    public boolean hasSession() {
        return sessionId != null;
    }

    public void loadForumInfo(long moduleId) throws Exception {
        Account module = forumManager.getModule(moduleId);
        ForumServiceResult<Account.ForumInfo> result = new ForumService(module.url).getForumInfo();
        if (result.success) {
            module.forumInfo = result.data;
        }
    }

    /** Signs in to the account this session works with. Without both credentials nothing is sent. */
    public boolean signIn(String userName, String password) throws Exception {
        if (userName == null || password == null) {
            return false;
        }
        ForumServiceResult<String> result = new ForumService(account.url).signIn(userName, password);
        if (result.success) {
            sessionId = result.data;
            sessionCookie = ForumService.cookie(sessionId);
        }
        return result.success;
    }

    /** Loads the signed-in user into the module's account; without a session there is none. */
    public void loadUser(long moduleId) throws Exception {
        if (!hasSession()) {
            return;
        }
        Account module = forumManager.getModule(moduleId);
        ForumServiceResult<Account.User> result = new ForumService(module.url).getUser(sessionCookie);
        if (result.success) {
            module.user = result.data;
        }
    }

    /** Ends the session at the forum server; a failure is logged and gives false. */
    public boolean signOut(long moduleId) {
        try {
            return new ForumService(forumManager.getModule(moduleId).url).signOut(sessionCookie).success;
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            return false;
        }
    }
}
