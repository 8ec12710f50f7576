// Stand-in for the Matter controller library's chip.devicecontroller.ChipStructs (the Access Control structs the code builds).
package chip.devicecontroller;

import java.util.ArrayList;
import java.util.Optional;

public class ChipStructs {
  /**
   * Unlike the library's generated structs, these hold only the fields and the constructor, with
   * no encodeTlv, decodeTlv or toString methods.
   */
  public static class AccessControlClusterAccessControlEntryStruct {
    public Integer privilege;
    public Integer authMode;
    public ArrayList<Long> subjects;
    public ArrayList<AccessControlClusterAccessControlTargetStruct> targets;
    public Optional<Integer> auxiliaryType;
    public Integer fabricIndex;

    public AccessControlClusterAccessControlEntryStruct(Integer privilege, Integer authMode, ArrayList<Long> subjects,
        ArrayList<AccessControlClusterAccessControlTargetStruct> targets, Optional<Integer> auxiliaryType,
        Integer fabricIndex) {
      this.privilege = privilege;
      this.authMode = authMode;
      this.subjects = subjects;
      this.targets = targets;
      this.auxiliaryType = auxiliaryType;
      this.fabricIndex = fabricIndex;
    }
  }

  public static class AccessControlClusterAccessControlTargetStruct {
    public Long cluster;
    public Integer endpoint;
    public Long deviceType;

    public AccessControlClusterAccessControlTargetStruct(Long cluster, Integer endpoint, Long deviceType) {
      this.cluster = cluster;
      this.endpoint = endpoint;
      this.deviceType = deviceType;
    }
  }
}
