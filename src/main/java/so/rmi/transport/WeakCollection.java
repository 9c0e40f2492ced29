package so.rmi.transport;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Collection that does not keep its elements from being collected.<br />
 */
public class WeakCollection {

  private final List<WeakReference<Object>> items = new ArrayList<WeakReference<Object>>();

  // adds the element, dropping the ones already collected
  public synchronized void add(Object o) {
    items.removeIf(ref -> ref.get() == null);
    items.add(new WeakReference<Object>(o));
  }

  public synchronized int size() {
    return items.size();
  }

  // the element at the index, or null if it was collected meanwhile
  public synchronized Object get(int index) {
    return index < items.size() ? items.get(index).get() : null;
  }
}
