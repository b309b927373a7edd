// Stand-in for the host platform: the answer of a licence check; a new one grants nothing.
package kd.bos.license.api;

public class LicenseCheckResult {

    private boolean hasLicense;
    private String msg;

    public boolean getHasLicense() {
        return hasLicense;
    }

    public void setHasLicense(boolean hasLicense) {
        this.hasLicense = hasLicense;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
