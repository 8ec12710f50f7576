// Stand-in for the Matter controller library's chip.devicecontroller.model.Status (an interaction status).
package chip.devicecontroller.model;

public final class Status {
  private final int status;

  public Status(int status) {
    this.status = status;
  }

  @Override
  public String toString() {
    return String.format("status 0x%X", status);
  }
}
