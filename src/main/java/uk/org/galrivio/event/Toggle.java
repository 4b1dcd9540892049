package uk.org.galrivio.event;

public class Toggle {
    private boolean flag = false;

    public Toggle() {}

    public Toggle(boolean flag) {
        this.flag = flag;
    }

    public boolean isFlag() {
        return flag;
    }
}
