/*
 * Builds one Account per configured module id at construction and hands out those same instances
 * by id, so the guest session, forum info and user written into them are seen by every caller.
 * initSession and getStatistics make blocking HTTP calls and pass on network and JSON exceptions.
 */
package com.wellaren.manager;

import com.wellaren.model.forum.Account;
import com.wellaren.service.ForumService;
import com.wellaren.service.ForumService.ForumServiceResult;
import com.wellaren.model.forum.ForumStatistics;

import java.util.HashMap;
import java.util.Map;

/** The configured forum modules, each an Account, and their guest sessions and statistics. */
public class ForumManager {
    /**
     * A HashMap keeps no order; the config's order lives in Config.forumModules.
     */
    private final Map<Long, Account> modules = new HashMap<Long, Account>();

    public ForumManager(ConfigManager.Config config) {
        for (Map.Entry<Long, String> module : config.forumModules.entrySet()) {
            modules.put(module.getKey(), new Account(module.getKey(), module.getValue()));
        }
    }

    public Account getModule(long moduleId) {
        // Null for an id the config did not list.
        return modules.get(moduleId);
    }

    /** Opens a guest session at the module's forum server. */
    public void initSession(long moduleId) throws Exception {
        Account module = getModule(moduleId);
        ForumServiceResult<String> result = new ForumService(module.url).openSession();
        if (result.success) {
            // When the server refuses, the previous session id is kept.
            module.session = result.data;
        }
    }

    public ForumServiceResult<ForumStatistics> getStatistics(long moduleId) throws Exception {
        Account module = getModule(moduleId);
        // The guest session travels as the sid cookie; the caller reads success and message from
        // the returned result.
        return new ForumService(module.url).getStatistics(ForumService.cookie(module.session));
    }
}
