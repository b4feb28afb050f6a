package atg.reporting.datawarehouse.loader;

import atg.adapter.composite.CompositeItemDescriptor;
import atg.adapter.composite.CompositeRepository;
import atg.adapter.gsa.GSAItemDescriptor;
import atg.adapter.gsa.GSARepository;
import atg.adapter.ldap.LDAPItemDescriptor;
import atg.adapter.ldap.LDAPRepository;
import atg.nucleus.GenericService;
import atg.nucleus.ServiceException;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItemDescriptor;

import java.util.Iterator;
import java.util.Set;

/**
 * Class to reset repository caches on data warehouse data load.  
 *
 */
public class CacheInvalidationListener extends GenericService implements LoadStatusListener {

  /**
   * Class version string
   */
  public static String CLASS_VERSION =
    "$Id: //product/ARF/version/10.0.3/ARF/DW/base/classes/atg/reporting/datawarehouse/loader/CacheInvalidationListener.java#2 $$Change: 651448 $";

  /**
   * Null when no item descriptor names are set, which means caches of the whole repository are
   * cleared.
   */
  protected RepositoryItemDescriptor[] mDescs;
  protected Repository mRepository;

  protected String[] mItemDescriptorNames;
    
  /**
   * @return The repository component to query.  
   */
  public Repository getRepository() {
    return mRepository;
  }

  /**
   * @param pRepository The repository component to query.  
   */
  public void setRepository(Repository pRepository) {
    mRepository = pRepository;
  }

  /**
   * @return The repository item descriptor names of the items for which to clear
   *         the repository caches.  If not set, the caches of the whole
   *         repository are cleared.
   */
  public String[] getItemDescriptorNames() {
    return mItemDescriptorNames;
  }
    
  /**
   * @param pItemDescriptorNames The repository item descriptor names of the items for which to clear
   *                             the repository caches.  If not set, the caches of the whole
   *                             repository are cleared.
   */
  public void setItemDescriptorNames(String[] pItemDescriptorNames) {
    mItemDescriptorNames = pItemDescriptorNames;
  }
    
  /**
   * Caches the item descriptors.
   */
  public void doStartService()
    throws ServiceException
  {
    // Fails at startup, not at the first load event.
    if (getRepository() == null) {
      throw new ServiceException("repository property not specified");
    }
    try {
      // Names are resolved once at startup, so an unknown name stops the service from starting
      // instead of surfacing during a load.
      if (mItemDescriptorNames != null) {
        mDescs = new RepositoryItemDescriptor[mItemDescriptorNames.length];
        for (int i = 0; i < mItemDescriptorNames.length; i++) {
          mDescs[i] = mRepository.getItemDescriptor(mItemDescriptorNames[i]);
          if (mDescs[i] == null) {
            throw new ServiceException("can't find item descriptor: " +
                                       mItemDescriptorNames[i]);
          }
        }
      }
    }
    catch (RepositoryException e) {
      throw new ServiceException(e);
    }
        
    // Reached only after every name has resolved.
    super.doStartService();
  }

  /**
   * Invalidates caches in repository.
   */
  public void handleLoadStatusEvent(LoadStatusEvent pEvent) {
    Loader loader = pEvent.getLoader();
    String status = pEvent.getStatus();

    // Caches are cleared only when a load starts (in-progress status); other statuses do nothing.
    // The event's status must not be null.
    if (status.equals(loader.getStatusInProgressValue())) {

      // clear cache of GSA or LDAP repository (or all GSA repositories for a
      // composite repository)
      if (mDescs == null) {
        if (mRepository instanceof GSARepository) {
          ((GSARepository) mRepository).invalidateCaches();
        }
        else if (mRepository instanceof CompositeRepository) {
          // For a composite repository only the wrapped GSA repositories are cleared; other
          // wrapped types are skipped without a warning.
          Set wrappedRepositories = ((CompositeRepository) mRepository).getWrappedRepositories();
          Iterator i = wrappedRepositories.iterator();
          while (i.hasNext()) {
            Repository repository = (Repository)i.next();
            if (repository instanceof GSARepository) {
              ((GSARepository) repository).invalidateCaches();
            }
          }
        }
        else if (mRepository instanceof LDAPRepository) {
          ((LDAPRepository) mRepository).flushItemCache();
          ((LDAPRepository) mRepository).flushQueryCache();
        }
        else if (isLoggingWarning()) {
          // Nothing is cleared for an unknown repository type.
          logWarning("unknown repository type: " + mRepository);
        }
      }

      // clear cache of specific GSA item descriptors
      else {
        for (int i = 0; i < mDescs.length; i++) {
          if (mDescs[i] instanceof GSAItemDescriptor) {
            ((GSAItemDescriptor) mDescs[i]).invalidateCaches();
          }
          else if (mDescs[i] instanceof CompositeItemDescriptor) {
            // A composite descriptor is cleared through its GSA contributing descriptors.
            RepositoryItemDescriptor[] contributingItemDescriptors = ((CompositeItemDescriptor) mDescs[i]).getContributingItemDescriptors();
            
            for (int j = 0; j < contributingItemDescriptors.length; j++) {
              RepositoryItemDescriptor repositoryItemDescriptor = contributingItemDescriptors[j];
              if (repositoryItemDescriptor instanceof GSAItemDescriptor) {
                ((GSAItemDescriptor) repositoryItemDescriptor).invalidateCaches();
              }
              else if (repositoryItemDescriptor instanceof LDAPItemDescriptor) {
              }
            }
          }
          else if (mDescs[i] instanceof LDAPItemDescriptor) {
          }
          else if (isLoggingWarning()) {
            logWarning("unknown repository item descriptor type: " + mDescs[i]);
          }
        }
      }
    }
  }

}
