/* Stand-in for the data-service engine's display text in one language: only the members this
 * module calls. */
package com.rentedex.datamagic.engine.domain.base;

public class MagicDisplay {

    private String text;
    private String language;
    private String country;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public MagicDisplay() {
    }

    /** A text in the engine's default language (simplified Chinese). */
    public MagicDisplay(String text) {
        this(text, "zh", "CN");
    }

    public MagicDisplay(String text, String language, String country) {
        this.text = text;
        this.language = language;
        this.country = country;
    }
}
