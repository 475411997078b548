import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// The host starts the MIDlet Cumulo once for all tests; they run in name order, because keypad
// entry works only before the first arrow key or tap, and End destroys the MIDlet.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CumuloTest {

	static MIDlet midlet;
	static CumuloGrid grid;

	@BeforeClass
	public static void startHost() throws Exception {
		Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "Cumulo"});
		for (int i = 0; i < 100 && grid == null; i++) {
			midlet = MIDletBridge.getCurrentMIDlet();
			if (midlet != null && Display.getDisplay(midlet).getCurrent() instanceof CumuloGrid) {
				grid = (CumuloGrid) Display.getDisplay(midlet).getCurrent();
			}
			Thread.sleep(50);
		}
		assertNotNull("the MIDlet shows no CumuloGrid", grid);
	}

	static void command(Command c) { grid.commandAction(c, grid); }

	static void key(int canvasKey) { grid.keyPressed(canvasKey); }

	static void arrow(int gameAction) { grid.keyPressed(grid.getKeyCode(gameAction)); }

	static int cols() { return grid.size + 1; }

	static boolean inner(int id) { return id % cols() < grid.size && id / cols() < grid.size; }

	// Taps the middle of a cell, which marks it and opens the value area.
	static void tapCell(int id) {
		grid.pointerPressed(grid.gx + (id % cols()) * grid.elw + grid.elw / 2,
				grid.gy + (id / cols()) * grid.elh + grid.elh / 2);
	}

	// Taps the middle of the value area's button for a number (button i, row by row, is number i).
	static void tapNumber(int number) {
		CumuloGrid.FElement e = grid.element[grid.markedid];
		int step = grid.va_w / 3;
		grid.pointerPressed(e.vax + ((number - 1) % 3) * step + step / 2, e.vay + ((number - 1) / 3) * step + step / 2);
	}

	static void moveTo(int id) {
		while (grid.markedid % cols() < id % cols()) arrow(Canvas.RIGHT);
		while (grid.markedid % cols() > id % cols()) arrow(Canvas.LEFT);
		while (grid.markedid / cols() < id / cols()) arrow(Canvas.DOWN);
		while (grid.markedid / cols() > id / cols()) arrow(Canvas.UP);
		assertEquals(id, grid.markedid);
	}

	static int[] hidden() {
		int[] h = new int[grid.elcount];
		for (int i = 0; i < h.length; i++) h[i] = grid.element[i].hval;
		return h;
	}

	// The hidden numbers are 1..n*n once each, the right column holds the row sums and the bottom
	// row the column sums.
	static void assertFreshPuzzle(int size) {
		assertEquals(size, grid.size);
		assertEquals((size + 1) * (size + 1), grid.elcount);
		boolean[] seen = new boolean[size * size + 1];
		int rowSums = 0, columnSums = 0;
		for (int r = 0; r < size; r++) {
			int rowSum = 0, columnSum = 0;
			for (int c = 0; c < size; c++) {
				CumuloGrid.FElement e = grid.element[r * cols() + c];
				assertTrue(e.chg);
				assertEquals(0, e.sval);
				assertFalse(seen[e.hval]);
				seen[e.hval] = true;
				rowSum += e.hval;
				columnSum += grid.element[c * cols() + r].hval;
			}
			assertEquals(rowSum, grid.element[r * cols() + size].sval);
			assertEquals(columnSum, grid.element[size * cols() + r].sval);
			rowSums += rowSum;
			columnSums += columnSum;
		}
		assertEquals(size * size * (size * size + 1) / 2, rowSums);
		assertEquals(rowSums, columnSums);
		assertEquals(1, grid.gsts);
	}

	@Test
	public void step01_startShowsA3x3Puzzle() {
		assertFreshPuzzle(3);
		assertTrue(inner(grid.markedid));
	}

	@Test
	public void step02_newGivesAFreshPuzzle() {
		key(Canvas.KEY_STAR);
		key(Canvas.KEY_NUM5);
		assertEquals(5, grid.element[grid.markedid].sval);
		int[] before = hidden();
		command(grid.cneu);
		assertFreshPuzzle(3);
		assertFalse(java.util.Arrays.equals(before, hidden()));
	}

	@Test
	public void step03_boardSizeRebuildsTheBoard() {
		command(grid.cp2);
		assertFreshPuzzle(2);
		command(grid.cp3);
		assertFreshPuzzle(3);
	}

	@Test
	public void step04_tipFixesTheSmallestHiddenNumber() {
		command(grid.cneu);
		command(grid.ctip);
		command(grid.ctip);
		for (int id = 0; id < grid.elcount; id++) {
			CumuloGrid.FElement e = grid.element[id];
			if (inner(id)) {
				assertEquals(e.hval <= 2 ? e.hval : 0, e.sval);
				assertEquals(e.hval > 2, e.chg);
			}
		}
	}

	// Keypad way: '*' then a digit. A digit above n*n is ignored, 0 clears, and a digit without
	// '*' enters nothing.
	@Test
	public void step05_keypadEntryWithStarThenDigit() {
		command(grid.cp2);
		CumuloGrid.FElement e = grid.element[grid.markedid];
		key(Canvas.KEY_NUM3);
		assertEquals(0, e.sval);
		key(Canvas.KEY_STAR);
		assertEquals(2, grid.gsts);
		key(Canvas.KEY_NUM5);
		assertEquals(0, e.sval);
		key(Canvas.KEY_STAR);
		key(Canvas.KEY_NUM3);
		assertEquals(3, e.sval);
		assertEquals(1, grid.gsts);
		key(Canvas.KEY_STAR);
		key(Canvas.KEY_NUM0);
		assertEquals(0, e.sval);
		command(grid.cp3);
	}

	@Test
	public void step06_arrowsMoveTheMarker() {
		command(grid.cneu);
		int start = grid.markedid;
		arrow(Canvas.RIGHT);
		assertEquals(start + 1, grid.markedid);
		arrow(Canvas.DOWN);
		assertEquals(start + 1 + cols(), grid.markedid);
		arrow(Canvas.LEFT);
		assertEquals(start + cols(), grid.markedid);
		arrow(Canvas.UP);
		assertEquals(start, grid.markedid);
	}

	@Test
	public void step07_markerStaysAtEachEdge() {
		moveTo(0);
		arrow(Canvas.UP);
		arrow(Canvas.LEFT);
		assertEquals(0, grid.markedid);
		int last = grid.elcount - 1;
		moveTo(last);
		arrow(Canvas.DOWN);
		arrow(Canvas.RIGHT);
		assertEquals(last, grid.markedid);
	}

	// After an arrow key a digit enters at once; fixed cells, sums and tips, do not change.
	@Test
	public void step08_digitEntersAtOnceButNotOnFixedCells() {
		command(grid.cneu);
		moveTo(0);
		key(Canvas.KEY_NUM7);
		assertEquals(7, grid.element[0].sval);
		moveTo(grid.size);
		int sum = grid.element[grid.size].sval;
		key(Canvas.KEY_NUM1);
		assertEquals(sum, grid.element[grid.size].sval);
		command(grid.ctip);
		int tipped = 0;
		while (grid.element[tipped].hval != 1) tipped++;
		moveTo(tipped);
		key(Canvas.KEY_NUM9);
		assertEquals(1, grid.element[tipped].sval);
	}

	// Cells 0 and 1 share row 0, cells 0 and cols() share column 0.
	@Test
	public void step09_valueAreaShowsHints() {
		command(grid.cneu);
		moveTo(1);
		key(Canvas.KEY_NUM4);
		moveTo(0);
		key(Canvas.KEY_NUM6);
		key(Canvas.KEY_POUND);
		assertTrue(grid.valarea_shown);
		assertTrue(grid.va_vals[4 - 1] > 0);
		assertEquals(2, grid.va_vals[6 - 1]);
		assertEquals(0, grid.va_vals[5 - 1]);
		key(Canvas.KEY_POUND);
		assertFalse(grid.valarea_shown);
		moveTo(cols());
		key(Canvas.KEY_NUM6);
		moveTo(0);
		arrow(Canvas.FIRE);
		assertTrue(grid.valarea_shown);
		assertTrue(grid.va_vals[6 - 1] > 2);
		key(Canvas.KEY_POUND);
		assertFalse(grid.valarea_shown);
	}

	@Test
	public void step10_tapMarksACellAndSetsTheTappedNumber() {
		command(grid.cneu);
		tapCell(cols() + 2);
		assertEquals(cols() + 2, grid.markedid);
		assertTrue(grid.valarea_shown);
		tapNumber(8);
		assertEquals(8, grid.element[cols() + 2].sval);
		assertFalse(grid.valarea_shown);
	}

	@Test
	public void step11_tapOnANumberHintsShowAsUsedClearsTheCell() {
		command(grid.cneu);
		tapCell(1);
		tapNumber(3);
		tapCell(0);
		tapNumber(5);
		tapCell(0);
		key(Canvas.KEY_POUND);
		tapNumber(3);
		assertEquals(0, grid.element[0].sval);
	}

	@Test
	public void step12_winnerShownWhenSolved() {
		command(grid.cneu);
		int last = 0;
		for (int id = 0; id < grid.elcount; id++) {
			if (!inner(id)) continue;
			assertNotEquals(3, grid.gsts);
			tapCell(id);
			tapNumber(grid.element[id].hval);
			last = id;
		}
		assertEquals(grid.element[last].hval, grid.element[last].sval);
		assertEquals(3, grid.gsts);
	}

	// The solution wins; an empty cell or a wrong sum does not, nor a number used twice where all
	// sums match (every cell 5, every sum 15).
	@Test
	public void step13_winnerRefusesEmptyCellWrongSumAndTwiceUsedNumber() {
		command(grid.cneu);
		CumuloGrid.FElement[] e = grid.element;
		for (int id = 0; id < grid.elcount; id++) if (inner(id)) e[id].sval = e[id].hval;
		assertTrue(grid.winner());
		e[0].sval = 0;
		assertFalse(grid.winner());
		e[0].sval = e[1].hval;
		e[1].sval = e[0].hval;
		assertFalse(grid.winner());
		for (int id = 0; id < grid.elcount; id++) e[id].sval = inner(id) ? 5 : 15;
		assertFalse(grid.winner());
	}

	static String board() {
		String s = "";
		for (int id = 0; id < grid.elcount; id++) s += grid.element[id].sval + (grid.element[id].chg ? "?;" : ";");
		return s;
	}

	// A stored game comes back after New with its numbers, sums and tips, at both sizes.
	@Test
	public void step14_restoreBringsBackTheStoredGame() {
		for (int size = 3; size >= 2; size--) {
			command(size == 3 ? grid.cp3 : grid.cp2);
			command(grid.ctip);
			grid.element[size + 2].setval(size * size);
			String stored = board();
			assertTrue(grid.store());
			command(grid.cneu);
			assertTrue(grid.restore());
			assertEquals(stored, board());
		}
	}

	@Test
	public void step15_endDestroysTheMidlet() {
		command(grid.cend);
		assertNull(MIDletBridge.getMIDletContext(midlet));
	}
}
