package uk.org.galrivio.event;

public class Named {
    private String name;

    public Named(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
