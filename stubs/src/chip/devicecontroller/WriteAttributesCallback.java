// Stand-in for the Matter controller library's chip.devicecontroller.WriteAttributesCallback.
package chip.devicecontroller;

import chip.devicecontroller.model.ChipAttributePath;
import chip.devicecontroller.model.Status;

public interface WriteAttributesCallback {
  void onError(ChipAttributePath attributePath, Exception e);

  void onResponse(ChipAttributePath attributePath, Status status);

  default void onDone() {}
}
