package uk.org.galrivio.event;

public class Text {
    public String text;

    public Text(String text) {
        this.text = text;
    }
}
