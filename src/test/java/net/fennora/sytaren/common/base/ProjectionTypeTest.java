package net.fennora.sytaren.common.base;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * The stored projection mode and the car's product type are ints; each maps back to its value,
 * and a value this build does not know falls back to STANDARD.
 */
public class ProjectionTypeTest {

    @Test
    public void storedValuesMapBackAndUnknownIsStandard() {
        // Every constant must round-trip through its stored int.
        for (ProjectionType type : ProjectionType.values()) {
            assertEquals(type, ProjectionType.convertType(type.value()));
        }
        for (ConnectType type : ConnectType.values()) {
            assertEquals(type, ConnectType.convertType(type.value()));
        }
        // -1 and 99 match no constant here, so both fall back to STANDARD.
        assertEquals(ProjectionType.STANDARD, ProjectionType.convertType(-1));
        assertEquals(ConnectType.STANDARD, ConnectType.convertType(99));
    }
}
