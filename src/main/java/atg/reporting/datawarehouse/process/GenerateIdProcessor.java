package atg.reporting.datawarehouse.process;

import atg.adapter.gsa.GSARepository;
import atg.beans.DynamicBeans;
import atg.service.idgen.IdGenerator;
import atg.service.pipeline.PipelineResult;

import java.sql.Timestamp;
import java.util.Date;

/**
 * Generates an id from the repository's id generator and sets it on the pipeline parameter.
 *
 */

public class GenerateIdProcessor extends BasePipelineProcessor {

    /**
     * Version Id.
     */
    public static String CLASS_VERSION = "$Id: //product/ARF/version/10.0.3/ARF/DW/base/classes/atg/reporting/datawarehouse/process/GenerateIdProcessor.java#2 $$Change: 651448 $"; //$NON-NLS-1$


    /**
     * {@link atg.adapter.gsa.GSARepository} local field.
     */
    GSARepository mRepository;
    /**
     * @return the repository.
     */
    public GSARepository getRepository() {
        return mRepository;
    }

    /**
     * Sets the repository property.
     *
     * @param pRepository the new value of the repository property.
     */
    public void setRepository( GSARepository pRepository ) {
        mRepository = pRepository;
    }

    /**
     * Name of the id space used to generate ids.
     */
    private String mIdSpaceName;

    /**
     * Returns the idSpaceName
     *
     * @return the idSpaceName.
     */
    public String getIdSpaceName()
    {
        return mIdSpaceName;
    }

    /**
     * Sets the idSpaceName property.
     *
     * @param pIdSpaceName the new value of the idSpaceName property.
     */
    public void setIdSpaceName(String pIdSpaceName) {
        mIdSpaceName = pIdSpaceName;
    }

    /**
     * Type of the generated id.
     *
     */
    private Class mIdClass = Integer.class;

    /**
     * Returns the idClass
     *
     * @return The idClass value.
     */
    public Class getIdClass() {
        return mIdClass;
    }

    /**
     * Sets the idClass property.
     *
     * @param pIdClass
     *            The new value of idClass property.
     */
    public void setIdClass(Class pIdClass) {
        mIdClass = pIdClass;
    }

    /**
     * Name of the property on the parameter that receives the new id.
     */
    private String mIdPropertyName = null;

    /**
     * Sets the IdPropertyName property.
     *
     * @param pIdPropertyName
     *            The new value of IdPropertyName property.
     */
    public void setIdPropertyName(String pIdPropertyName) {
        mIdPropertyName = pIdPropertyName;
    }

    /**
     * Returns the IdPropertyName property.
     *
     * @return The IdPropertyName property value.
     */
    public String getIdPropertyName()
    {
        return mIdPropertyName;
    }

    /**
     * This method generates a new id and sets it on the parameter.
     * This method returns 1.
     */
    public int runProcess(Object pParam, PipelineResult pResult) throws Exception {
        // A repository without an id generator is a hard failure, and the exception text names the
        // repository.
        IdGenerator gen = getRepository().getIdGenerator();
        if (gen == null)
            throw new Exception ("Unable to get IdGenerator from repository: "+getRepository());
        // Only String ids come from generateStringId. Every other class draws a long and converts
        // it. Any unlisted class, including null, yields an Integer.
        Class type = getIdClass();
        Object newId = null;
        if (type == String.class)
            newId = gen.generateStringId(getIdSpaceName());
        else {
            // Short and Integer keep only the low bits of the long, e.g. 70000 as a Short becomes
            // 4464. Timestamp and Date treat the value as epoch milliseconds.
            long val = gen.generateLongId(getIdSpaceName());
            if (type == Long.class)
                newId = new Long(val);
            else if (type == Float.class)
                newId = new Float(val);
            else if (type == Double.class)
                newId = new Double(val);
            else if (type == Short.class)
                newId = new Short((short)val);
            else if (type == Timestamp.class)
                newId = new Timestamp(val);
            else if (type == Date.class)
                newId = new Date(val);
            else
                newId = new Integer((int)val);
        }
        // This is a plain property set, not a sub-property path, so idPropertyName must name a
        // direct property of pParam.
        DynamicBeans.setPropertyValue(pParam, getIdPropertyName(), newId);
        // Returns 1 on every path that does not throw.
        return 1;
    }
}
