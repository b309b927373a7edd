// Stand-in for the host platform: a progress bar that keeps its percent.
package kd.bos.form.control;

public class ProgressBar {

    private int percent;

    public void setPercent(int percent) {
        this.percent = percent;
    }

    public int getPercent() {
        return percent;
    }
}
