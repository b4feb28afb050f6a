package atg.reporting.datawarehouse.extractor;

import atg.repository.MutableCompositeKeyRepository;

/**
 * Data warehouse extractor interface.
 *
 * Extractor objects should be stateless.
 *
 */
public interface Extractor {

  /**
   * Class version string
   */
  public static String CLASS_VERSION =
    "$Id: //product/ARF/version/10.0.3/ARF/DW/base/classes/atg/reporting/datawarehouse/extractor/Extractor.java#2 $$Change: 651448 $";

  /**
   * @param pDataWarehouseRepository The data warehouse repository where normalized dimension and fact data is loaded.
   * @param pDataWarehouseExtractRepository The data warehouse extract repository to load to.
   */
  public void extract(MutableCompositeKeyRepository pDataWarehouseRepository, MutableCompositeKeyRepository pDataWarehouseExtractRepository) throws ExtractorException;
}
