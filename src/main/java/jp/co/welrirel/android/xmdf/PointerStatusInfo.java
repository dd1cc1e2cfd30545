/*
 * What the engine reports under one point, fixed by the constructor with no setters: the object
 * type bits, whether an event is there and whether it is selected, the event's kind, and its
 * execution type.
 */
package jp.co.welrirel.android.xmdf;

/**
 * What lies under a pointer position: an event, whether it is selected, the object type bits.
 */
public class PointerStatusInfo {
    private long objectType;
    private boolean event;
    private boolean eventSelected;
    private short eventKind;
    /**
     * This has the same long type as EventExecInfo.getEventExecType, so a status value and a
     * released event's value can be compared directly.
     */
    private long eventExecType;

    public PointerStatusInfo(long objectType, boolean event, boolean eventSelected, short eventKind, long eventExecType) {
        this.objectType = objectType;
        this.event = event;
        this.eventSelected = eventSelected;
        this.eventKind = eventKind;
        this.eventExecType = eventExecType;
    }

    public long getObjectType() {
        return objectType;
    }

    public boolean getEvent() {
        return event;
    }

    public boolean getEventSelected() {
        return eventSelected;
    }

    public short getEventKind() {
        return eventKind;
    }

    public long getEventExecType() {
        return eventExecType;
    }

}
