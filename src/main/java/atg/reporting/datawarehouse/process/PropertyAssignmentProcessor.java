package atg.reporting.datawarehouse.process;

import atg.beans.DynamicBeans;
import atg.nucleus.Nucleus;
import atg.nucleus.ServiceException;
import atg.service.pipeline.PipelineResult;

/**
 * This processor allows to assign properties of one beans to the properties of another bean. You may specify property and component
 * names for the property source, and property and component names for the property destination.
 */
public class PropertyAssignmentProcessor extends BasePipelineProcessor
{
    // Class version
    public static String CLASS_VERSION = "$Id: //product/ARF/version/10.0.3/ARF/DW/base/classes/atg/reporting/datawarehouse/process/PropertyAssignmentProcessor.java#2 $$Change: 651448 $";

    //-----------------------------------------------
    private Object mSourceComponent = null;
    private Object mDestinationComponent = null;

    //-----------------------------------------------
    String mSourceComponentName;
    String mSourcePropertyName;
    String mDestinationComponentName;
    String mDestinationPropertyName;

    //-----------------------------------------------
    /**
     * @return name of the Nucleus component, which is the property source.
     * Pipeline parameter is used if this property is not set.
     */
    public String getSourceComponentName () {
        return mSourceComponentName;
    }
    /**
     * @param pSourceComponentName the name of the Nucleus component, which is the property source.
     */
    public void setSourceComponentName (String pSourceComponentName) {
        mSourceComponentName = pSourceComponentName;
    }

    //-----------------------------------------------
    /**
     * @return the source property name. The syntax of the property name is the same as for the
     * ATG dynamic beans.
     */
    public String getSourcePropertyName () {
        return (mSourcePropertyName);
    }
    /**
     * @param pSourcePropertyName the source property name. The syntax of the property name is the same as for the
     * ATG dynamic beans.
     */
    public void setSourcePropertyName (String pSourcePropertyName) {
        mSourcePropertyName = pSourcePropertyName;
    }

    //-----------------------------------------------
    /**
     * @return the name of the Nucleus component, which is the property destination.
     * Pipeline parameter is used, if this property is not set.
     */
    public String getDestinationComponentName () {
        return mDestinationComponentName;
    }
    /**
     * @param pDestinationComponentName the name of the Nucleus component, which is the property destination.
     */
    public void setDestinationComponentName (String pDestinationComponentName) {
        mDestinationComponentName = pDestinationComponentName;
    }

    //-----------------------------------------------
    /**
     * @return the destination property name. The syntax of the this name is the same as for the
     * ATG dynamic beans.
     */
    public String getDestinationPropertyName () {
        return (mDestinationPropertyName);
    }
    /**
     * @param pDestinationPropertyName the destination property name. The syntax of the this name is the same as for the
     * ATG dynamic beans.
     */
    public void setDestinationPropertyName (String pDestinationPropertyName) {
        mDestinationPropertyName = pDestinationPropertyName;
    }

    //-----------------------------------------------
    //-----------------------------------------------
    /**
     * Processes the pipeline parameter obtaining source value from the source component and
     * source property name and copying it to the destination property of the destination component.
     * @param pParam pipeline parameter
     * @param pResult pipeline results
     * @return returns integer identifying the next state
     * @exception Exception may be thrown by any nested level.
     */
    public int runProcess(Object pParam, PipelineResult pResult) throws Exception
    {
        // Log pipeline parameter
        if (isLoggingDebug()) {
            // A null parameter is logged with the type "unknown" instead of being dereferenced for
            // its class name.
            logDebug("Pipeline parameter (" + ((pParam == null) ? "unknown" : pParam.getClass().getName()) + "): " + pParam);
        }
        String lPropertyName = getSourcePropertyName();
        String lDestinationPropertyName = getDestinationPropertyName();

        // Get source bean
        Object lSourceBean;
        if (getSourceComponentName() != null) {
            if (mSourceComponent == null) {
                // The component is resolved once and cached, so renaming sourceComponentName later
                // has no effect once a non-null component has been resolved. A null result is not
                // cached, so resolution is tried again on the next call.
                mSourceComponent = Nucleus.getGlobalNucleus().resolveName(getSourceComponentName());
            }
            lSourceBean = mSourceComponent;
        }
        else {
            // When no source component is named, the pipeline parameter itself is the source bean.
            lSourceBean = pParam;
        }

        // Get source property value
        Object lPropertyValue;
        if (lPropertyName != null) {
            lPropertyValue = DynamicBeans.getSubPropertyValue(lSourceBean, lPropertyName);
        }
        else {
            // When no source property is named, the whole source bean is the value.
            // checkProperties requires a source component name or a source property name, so this
            // branch always copies a resolved component, never the pipeline parameter as a whole.
            lPropertyValue = lSourceBean;
        }

        // Get destination bean
        Object lDestinationBean;
        if (getDestinationComponentName() != null) {
            if (mDestinationComponent == null) {
                // The same one-time resolution and caching applies to the destination component.
                mDestinationComponent = Nucleus.getGlobalNucleus().resolveName(getDestinationComponentName());
            }
            lDestinationBean = mDestinationComponent;
        }
        else {
            // When no destination component is named, the value is written into the pipeline
            // parameter.
            lDestinationBean = pParam;
        }

        // Set destination property value
        DynamicBeans.setSubPropertyValue(lDestinationBean, lDestinationPropertyName, lPropertyValue);

        // Step successful
        return 1;

    } /* runProcess */


    //-----------------------------------------------
    /**
     * Checks if properties are set properly.
     */
    public void checkProperties() throws ServiceException
    {
        StringBuilder lBuffer = new StringBuilder();

        // Check for required properties
        if (getDestinationPropertyName() == null) {
            lBuffer.append( "destinationPropertyName property is not set." );
        }

        // Both may be unset only if the parameter itself were meant to be copied whole, and that
        // case is rejected.
        if ((getSourceComponentName() == null) && (getSourcePropertyName() == null)) {
            lBuffer.append( "Either sourceComponentName or sourcePropertyName property must be set." );
        }

        if (lBuffer.length() != 0) {
            if (isLoggingError()) {
                logError(lBuffer.toString());
            }

            throw new ServiceException (lBuffer.toString ());
        }
    } /* checkProperties */


} /* class */
