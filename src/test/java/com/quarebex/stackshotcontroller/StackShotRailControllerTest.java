package com.quarebex.stackshotcontroller;

import static org.junit.jupiter.api.Assertions.*;

import com.quarebex.stacker.HostStandIns;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The rail controller starts StackShotHelper.zslinux from the application root (the stand-in of
 * stubs/stackshot_helper.py), moves the simulated rail to a position and fires the shutter.
 */
class StackShotRailControllerTest {

	@Test
	@Timeout(60)
	void movesToPositionAndFires() throws Exception {
		HostStandIns.install();
		StackShotRailController rail = new StackShotRailController();
		rail.setLogging(false);
		assertTrue(rail.connect(), "connect failed: " + rail.getLastException());
		try {
			assertTrue(rail.isAdvancedFirmware());

			// 2 distance units forward, then read the position back in steps
			assertTrue(rail.moveBy(StackShotConstants.DIRECTION_FORWARD, StackShotConstants.UNITS_DISTANCE, 2.0f, true));
			rail.waitWhileMoving();
			assertFalse(rail.isMoving());
			float steps = rail.readAxisValue(StackShotConstants.UNITS_STEPS);
			assertEquals(rail.distanceToSteps(2.0), steps, 1.0);
			assertEquals(2.0, rail.stepsToDistance(Math.round(steps)), 0.001);

			// the shutter stays busy for the time asked, then frees
			assertTrue(rail.fireAt(1, 0.5f, 0.01f));
			assertTrue(rail.isLimitReached());
			rail.waitWhileLimit();
			assertFalse(rail.isLimitReached());

			rail.homeRail();
			rail.waitWhileMoving();
			assertEquals(0f, rail.readAxisValue(StackShotConstants.UNITS_STEPS), 0.5f);
		} finally {
			assertTrue(rail.endSession());
		}
	}
}
