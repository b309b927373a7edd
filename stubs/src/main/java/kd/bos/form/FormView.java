// Stand-in for the host platform: an in-memory screen that keeps the messages it is shown.
package kd.bos.form;

import java.util.ArrayList;
import java.util.List;

public class FormView implements IFormView {

    private final String entityId;
    private final List<String> confirmMessages = new ArrayList<>();

    public FormView(String entityId) {
        this.entityId = entityId;
    }

    @Override
    public void showConfirm(String msg, Object options) {
        // This stub only records msg, and options is ignored; the platform shows the message to
        // the user in a confirm box.
        confirmMessages.add(msg);
    }

    @Override
    public String getEntityId() {
        return entityId;
    }

    public List<String> getConfirmMessages() {
        return confirmMessages;
    }
}
