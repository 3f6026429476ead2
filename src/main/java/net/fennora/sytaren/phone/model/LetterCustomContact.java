package net.fennora.sytaren.phone.model;

/**
 * A row of the contact list grouped by first letter: a letter heading (contact null) or a contact.
 */
public class LetterCustomContact {
    private String letter;
    private CustomContact customContact;

    public String getLetter() {
        return letter;
    }

    public void setLetter(String letter) {
        this.letter = letter;
    }

    public CustomContact getCustomContact() {
        return customContact;
    }

    public void setCustomContact(CustomContact customContact) {
        this.customContact = customContact;
    }

    /**
     * A row is a heading exactly when it holds no contact. The list adapter picks the row's view
     * type from this.
     */
    public boolean isHeading() {
        return customContact == null;
    }
}
