package uk.org.galrivio.event;

public class Address {
    public String url;

    public Address(String url) {
        this.url = url;
    }
}
