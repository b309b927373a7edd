// Stand-in for the host platform: a screen (see FormView for the in-memory one).
package kd.bos.form;

public interface IFormView {

    /** Asks the user to confirm msg; options may be null. */
    void showConfirm(String msg, Object options);

    String getEntityId();
}
