package atg.reporting.datawarehouse.process;

import atg.beans.DynamicBeans;
import atg.nucleus.ServiceException;
import atg.reporting.datawarehouse.loader.GroupLoader;
import atg.service.pipeline.PipelineResult;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Looks up group dimensions based on matching members with an item in the items' group relationship property.
 *
 */

public class GroupLookupProcessor extends BasePipelineProcessor {

    /**
     * Version Id.
     */
    public static String CLASS_VERSION = "$Id: //product/ARF/version/10.0.3/ARF/DW/base/classes/atg/reporting/datawarehouse/process/GroupLookupProcessor.java#2 $$Change: 651448 $";  //$NON-NLS-1$

    /**
     * Name of property to set the collection of group members on the item on which lookup is performed.
     */
    private String mMembersPropertyName;

    /**
     * Group loader.
     */
    private GroupLoader mGroupLoader;

    /**
     * Name of property to set the group dimension into retrieved from group loader
     */
    private String mGroupDimensionPropertyName;

    /**
     * Gets the membersPropertyName property.
     *
     * @return The membersPropertyName property value.
     */
    public String getMembersPropertyName() {
        return mMembersPropertyName;
    }

    /**
     * Sets the membersPropertyName property.
     *
     * @param pMembersPropertyName
     *            The new value of membersPropertyName property.
     */
    public void setMembersPropertyName(String pMembersPropertyName) {
        mMembersPropertyName = pMembersPropertyName;
    }

    /**
     * @return groupLoader
     */
    public GroupLoader getGroupLoader() {
        return mGroupLoader;
    }

    /**
     * Sets the groupLoader
     * @param pGroupLoader
     */
    public void setGroupLoader(GroupLoader pGroupLoader) {
        mGroupLoader = pGroupLoader;
    }

    /**
     * @return groupDimensionPropertyName
     */
    public String getGroupDimensionPropertyName() {
        return mGroupDimensionPropertyName;
    }

    /**
     * Sets groupDimensionPropertyName
     * @param pGroupDimensionProperyName
     */
    public void setGroupDimensionPropertyName(String pGroupDimensionProperyName) {
        mGroupDimensionPropertyName = pGroupDimensionProperyName;
    }



    /**
     * checkProperties method for Group Lookup Processor
     */
    public void checkProperties() throws ServiceException {
        // All unset properties are gathered first, so one exception lists every missing one.
        ArrayList unsetProperties = new ArrayList();

        if (getMembersPropertyName() == null) {
            unsetProperties.add("membersPropertyName"); //$NON-NLS-1$
        }

        if (getGroupLoader() == null) {
            unsetProperties.add("groupLoader"); //$NON-NLS-1$
        }

        if (getGroupDimensionPropertyName() == null) {
            unsetProperties.add("groupDimensionProperyName"); //$NON-NLS-1$
        }

        // if any properties are not set, 
        // construct and display error and throw exception
        if (unsetProperties.size() != 0) {
            String message = "Properties are not set: "; //$NON-NLS-1$
            Iterator it = unsetProperties.iterator();
            // The first name is added without a separator and the rest are prefixed with ", ",
            // e.g. "Properties are not set: membersPropertyName, groupLoader".
            if (it.hasNext()) {
                message += it.next();
            }
            while (it.hasNext()) {
                message += ", " + it.next(); //$NON-NLS-1$
            }
            if (isLoggingError())
                logError(message);
            throw new ServiceException(message);
        }
    }

    /**
     * Loads the group dimension for the members and sets the group dimension property on pParam item.
     */
    public int runProcess(Object pParam, PipelineResult pResult) throws Exception {
        // The members are read as a direct property and handed to the loader unchanged, including
        // when they are null.
        Object members = DynamicBeans.getPropertyValue(pParam, getMembersPropertyName());
        Object group = getGroupLoader().loadGroupItem(members);
        // The loader's result, even null, is written through a sub-property path, so
        // groupDimensionPropertyName may name a nested property.
        DynamicBeans.setSubPropertyValue(pParam, getGroupDimensionPropertyName(), group);
        // Returns 1 on every path that does not throw.
        return 1;
    }

}
