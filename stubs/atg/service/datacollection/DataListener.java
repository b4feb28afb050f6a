/* Stand-in for the host container's data listener: takes data items one at a time. */
package atg.service.datacollection;

public interface DataListener {
  void addDataItem(Object pDataItem);
}
