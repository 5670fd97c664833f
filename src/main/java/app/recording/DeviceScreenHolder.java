/*
 * Plain mutable record of one screen as the recorder sees it. It holds the identifier, title,
 * class name, screen type and the tick supplied by the caller, plus flags for manual screens and
 * for replacing the previous screen. A screen can point to the screen behind it through
 * backgroundScreen, which forms a chain.
 */
package app.recording;

import pro.userx.server.model.request.DeviceScreenType;

public class DeviceScreenHolder {
    public String identifier;
    public String title;
    public String className;
    public DeviceScreenType type;
    public long systemTick;
    public DeviceScreenHolder backgroundScreen;
    /**
     * Both flags start false and change only through their setters or the public fields.
     */
    public boolean replaceWithPrevious = false;
    public boolean manual = false;

    public DeviceScreenHolder(String identifier, String title, String className, DeviceScreenType type, long systemTick) {
        this.identifier = identifier;
        this.title = title;
        this.className = className;
        this.type = type;
        this.systemTick = systemTick;
    }

    /**
     * Adds the screen behind this one; the other constructor leaves backgroundScreen null.
     */
    public DeviceScreenHolder(String identifier, String title, String className, DeviceScreenType type, DeviceScreenHolder backgroundScreen, long systemTick) {
        this.identifier = identifier;
        this.title = title;
        this.className = className;
        this.type = type;
        this.backgroundScreen = backgroundScreen;
        this.systemTick = systemTick;
    }

    public DeviceScreenHolder getBackgroundScreen() {
        return backgroundScreen;
    }

    public void setManual(boolean manual) {
        this.manual = manual;
    }

    public String getClassName() {
        return className;
    }

    public void setReplaceWithPrevious(boolean replace) {
        this.replaceWithPrevious = replace;
    }

    public String getIdentifier() {
        return identifier;
    }

    public long getSystemTick() {
        return systemTick;
    }

    public String getTitle() {
        return title;
    }

    public DeviceScreenType getType() {
        return type;
    }

    public boolean isManual() {
        return manual;
    }

    @Override
    public String toString() {
        // backgroundScreen is printed through its own toString, so the whole chain of background
        // screens appears nested in the output.
        return "DeviceScreenHolder{" +
                "identifier='" + identifier + '\'' +
                ", title='" + title + '\'' +
                ", className='" + className + '\'' +
                ", type=" + type +
                ", backgroundScreen=" + backgroundScreen +
                ", systemTick=" + systemTick +
                ", replaceWithPrevious=" + replaceWithPrevious +
                ", manual=" + manual +
                '}';
    }
}
