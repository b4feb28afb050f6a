package atg.reporting.datacollection;

import java.util.Date;

/**
 * One entry of a repository item change log: when it was made, the
 * repository, item descriptor and id of the item, and the kind of
 * change (INSERT, UPDATE or DELETE).  A file logger writes each entry
 * as one line, which the dimension loader reads back.
 */
public class RepositoryItemChangeLogEntry
{
  Date mTimestamp = new Date();
  String mRepositoryPath;
  String mItemDescriptorName;
  String mItemId;
  String mEventType;

  /**
   * Creates an entry stamped with the current time.
   * @param pSource the event the entry is made from, or null when
   * the entry is filled in by hand
   */
  public RepositoryItemChangeLogEntry(Object pSource)
  {
  }

  public Date getTimestamp() { return mTimestamp; }

  public void setRepositoryPath(String pRepositoryPath) { mRepositoryPath = pRepositoryPath; }
  public String getRepositoryPath() { return mRepositoryPath; }

  public void setItemDescriptorName(String pItemDescriptorName) { mItemDescriptorName = pItemDescriptorName; }
  public String getItemDescriptorName() { return mItemDescriptorName; }

  public void setItemId(String pItemId) { mItemId = pItemId; }
  public String getItemId() { return mItemId; }

  public void setEventType(String pEventType) { mEventType = pEventType; }
  public String getEventType() { return mEventType; }
}
