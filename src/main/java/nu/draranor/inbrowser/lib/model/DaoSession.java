/*
 * Per-session holder for the DomainSuggestion DAO, built from the configuration the DaoMaster
 * registered.
 */
package nu.draranor.inbrowser.lib.model;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

public class DaoSession extends AbstractDaoSession {

    private final DomainSuggestionDao domainSuggestionDao;

    private final DaoConfig domainSuggestionDaoConfig;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // The config is cloned so each session gets its own identity scope of the requested type
        // instead of sharing the master's.
        domainSuggestionDaoConfig = daoConfigMap.get(DomainSuggestionDao.class).clone();
        domainSuggestionDaoConfig.initIdentityScope(type);

        domainSuggestionDao = new DomainSuggestionDao(domainSuggestionDaoConfig, this);

        // Registering lets the base session's generic entity operations find this DAO by the
        // DomainSuggestion class.
        registerDao(DomainSuggestion.class, domainSuggestionDao);
    }
    
    public DomainSuggestionDao getDomainSuggestionDao() {
        return domainSuggestionDao;
    }

}
