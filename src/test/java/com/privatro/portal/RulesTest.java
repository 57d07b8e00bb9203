package com.privatro.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The plan's rotation and the reminder link checks. */
public class RulesTest {
    @Test public void planRotationIsUndoneByTheOppositeAngle() {
        double[][] outline = {{1, 1}, {4, 5}, {0, 6}};
        double angle = PlanOrientation.angle(outline);
        double[] wall = PlanOrientation.rotate(3, 4, angle);
        assertEquals(5, wall[0], 1e-9); assertEquals(0, wall[1], 1e-9);
        double[] back = PlanOrientation.rotate(wall[0], wall[1], -angle);
        assertEquals(3, back[0], 1e-9); assertEquals(4, back[1], 1e-9);
    }

    @Test public void reminderLinksNeedAllThreePartsAndMatchOnlyTheirRow() {
        assertTrue(ReminderLink.valid("job", "j1", "n1"));
        assertFalse(ReminderLink.valid(null, "j1", "n1"));
        assertFalse(ReminderLink.valid("job", " ", "n1"));
        assertFalse(ReminderLink.valid("job", "j1", ""));
        assertTrue(ReminderLink.matches("job", "j1", "n1", "job", "j1", "n1"));
        assertFalse(ReminderLink.matches("job", "j1", "n1", "job", "j1", "n2"));
        assertFalse(ReminderLink.matches("job", "j1", "n1", "estimate", "j1", "n1"));
    }
}
