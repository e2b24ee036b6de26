/*
 * A marker measured relative to a reference Marker. It copies the reference's number, and with it
 * the colour, and joins the reference's delta list so that colour changes on the reference reach
 * it.
 */
package dorrito.apph.data.marker;

import dorrito.apph.data.ISample;

public class DeltaMarker extends Marker {
    public int deltaNumber;
    private Marker reference;

    public DeltaMarker(Marker marker, double xPos, double value, ISample.eUnit unit, boolean draw) {
        super(marker.number, xPos, value, unit, draw);
        setReference(marker);
        setDeltaNumber(marker.number);
    }

    public void setDeltaNumber(int number) {
        deltaNumber = number;
    }

    public Marker getReference() {
        return reference;
    }

    public void setReference(Marker reference) {
        // Leaving the old reference's list first keeps each delta in only one reference's list;
        // the new reference must not be null, because it is dereferenced right after.
        if (this.reference != null) this.reference.getDeltas().remove(this);
        this.reference = reference;
        setNumber(this.reference.number);
        this.reference.getDeltas().add(this);
    }
}
