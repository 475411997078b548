import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class CumuloGrid extends Canvas implements CommandListener{


	int size=  10;
	int elcountb;		// Anzahl der Spalten
	int elcounth;		// Anzahl der Zeilen
	int elcount;		// Anzahl der Elemente gesamt
	int cw; 			// die Breite des Canvas
	int ch; 			// die Hoehe des Canvas
	int gw;				// die Breite des Grids
	int gh; 			// die Hohe des Grids
	int gx;				// x-Position Grid
	int gy; 			// y-Position Grid
	int elw;			// Elementbreite // Breite eines Quadrates auf dem Grid
	int elh;			// Elementhohe // Hoehe eines Quadrates auf dem Grid
	int markedid = 0;
	boolean selected = false;
	int gsts= 0;
	
	String strkeycode = "";
	
	// Schriften für Aufbau
	Font gfont =  Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);
	Font gfont1 =  Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	Font gfont2 =  Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	Font[] ifont;
	int curfontsize = 0;
	int topy = 0;
	
	Image imBG;
	Graphics bggr;

	MIDlet anw;
	Display disp;
	
	// Commands
	Command cend, cneu, cp2, cp3, ctip, cp4;
	
	Random rand; 
	String testinfo = "Test: ";

	FElement element[];
	String vorg[];
	
	// Listen von elements die an der grossen Überprüfung teilnehmen
	int[][] bundle;
	int[][] bundlegrp;	//besteht aus bundle
	
	boolean joystick = false;
	
	// vaalue area
	boolean valarea_shown = false;
	boolean hint = false;
	int va_w, va_h, va_bw, va_bh;
	int[] va_vals;
	
	
	// List of known mistakes
	int[][] bkands;
	int[] vals;
	
	// History for solve problems
	Vector history;
		
	
	//------------------------------------------------------------------------------
	// public CumuloGrid(int size, Cumulo anw) 									
	//------------------------------------------------------------------------------
	public CumuloGrid(int size, Cumulo anw){
		
		this.anw=anw;
		disp= Display.getDisplay(this.anw);
		rand = new Random();


		// Fonts für Spiel
		ifont = new Font[3];
		ifont[0] = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);
		ifont[1] = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		ifont[2] = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);

		vorg = new String[10];
		vorg[0] = "";
		vorg[1] = "";
		vorg[2] = "";
		vorg[3] = "";
		vorg[5] = "";
		vorg[7] = "";
		vorg[4] = "1234341221434321";
		vorg[6] = "123456456123234561561234312645645312";
		vorg[8] = "1357246824681357357146824682357157136824682457137135824682467135";
		vorg[9] = "534678912672195348198342567859761423426853791713924856961537284287419635345286179";
		
		
		this.setCommandListener(this);
		ctip= new Command("Tip", Command.SCREEN,1);
		cneu= new Command("New", Command.SCREEN,1);
		cp2= new Command("2x2", Command.SCREEN,3);
		cp3= new Command("3x3", Command.SCREEN,4);
		cend = new Command("End", Command.EXIT,5);
		this.addCommand(ctip);
		this.addCommand(cneu);
		this.addCommand(cp2);
		this.addCommand(cp3);
		this.addCommand(cend);

		
		// ifont must already be filled, because lvlInit picks the cell font from it.
		lvlInit(size);
		newgame();
	}

	
	//------------------------------------------------------------------------------
	// protected boolean lvlInit(int size)									
	//------------------------------------------------------------------------------
	protected boolean lvlInit(int size){
		
		this.size = size;
		elcountb = this.size+1;		// Anzahl der Spalten
		elcounth = this.size+1;		// Anzahl der Zeilen
		elcount = elcountb * elcounth;		// Anzahl der Elemente gesamt

		
		cw = this.getWidth(); // die Breite des Canvas
		ch = this.getHeight(); 	// die Hoehe des Canvas
				
		gw = cw;			// die Breite des Grids
		gh = ch; 			// die Hohe des Grids
				
		// das Rechteck-Grid +-5 Pixel geschrumpft
		if (gw < gh){
			gh = gw-5;
			gw = gw-5;
		}else{
			gw = gh-5;
			gh = gh-5;
		}
		
		// das Rechteck-Grid falls nötig nocheinmal verkleinert
		// damit sich die Abstande glatt ausgehen
		gw = gw - (gw % elcountb);	// die Breite des Grids
		gh = gh - (gh % elcounth); 	// die Hohe des Grids
				
		// das Rechteck-Grid am Bildschirm zentrieren
		gx = (cw-gw)/2; // x-Position Grid
		gy = (ch-gh)/2; // y-Position Grid
				
		// Example for a 240x320 canvas and size 3: the side is 235, trimmed to 232 (divisible by
		// 4), so elw = 58, gx = 4 and gy = 44.
		elw = gw/elcountb;	// Elementbreite // Breite eines Quadrates auf dem Grid
		elh = gh/elcounth;	// Elementhohe // Hoehe eines Quadrates auf dem Grid
		
		// draw values
		va_w = elw + elw/3 + elw/3;
		va_h = elh + elh/3 + elh/3;
		// Example with elw 58: va_w = 58+19+19 = 96 and each of the three buttons across is 96/3-2
		// = 30 wide.
		va_bw = va_w/3 - 2;
		va_bh = va_h/3 - 2;
		va_vals = new int[this.size*this.size];
		
		vals = new int[this.size*this.size];
		for(int i=0; i< this.size*this.size; i++) vals[i] = i+1;

		// Hintergrundimage
		imBG = Image.createImage(this.getWidth(), this.getHeight());
		bggr = imBG.getGraphics();
		
		// Bundles initialisieren
		createbundles();

		// Elementliste erstellen
		element = new FElement[elcount];
		// Elements are built after createbundles and after the sizes above are set, because the
		// constructor reads elw, gx and gy and writes into bundle.
		for(int i=0; i<elcount; i++){
			element[i] = new FElement(i,0,this);
		}
		
		
		// Font und y-achse zentrierung bestimmen
		for(int i=0;i<3;i++){
			// Picks the largest font whose baseline fits the cell height. If none fits, the
			// previous curfontsize is kept.
			if (ifont[i].getBaselinePosition()<elh){
				curfontsize = i;
				topy = (elh-ifont[i].getBaselinePosition())/2;
				break;
			}
		}
		
		return true;
	}
	
	
	//------------------------------------------------------------------------------
	// protected void newgame()									
	//------------------------------------------------------------------------------	
	protected void newgame(){
		// Values are cleared before mix writes new sums, and everything is redrawn into the
		// background before play resumes.
		for(int i=0;i<elcount;i++){
			element[i].reinit();
		}
		
		mix();
		
		printBG();
		gsts =1;
		
		hint = false;
		
		// first marker
		markedid = size/2*size + size/2;
	}

	
	//------------------------------------------------------------------------------
	// protected boolean store()									
	//------------------------------------------------------------------------------	

	protected boolean store(){
	
		try{
			
			String data = "";
			data = data + size;
			String sval = "";
			String chg = "";
			
			// Record format: the size, then each element's sval in id order as two digits (sums
			// exceed 9), then one '0'/'1' per element for its chg flag.
			for(int i=0;i<elcount;i++){
				if (element[i].sval<10) sval = sval + "0";
				sval = sval + element[i].sval;
				if (element[i].chg){
					chg = chg +"1";
				}else{
					chg = chg +"0";
				}
			}

			data = data + sval + chg; 
		
			byte[] buffer = data.getBytes();
		
			RecordStore lfstore = RecordStore.openRecordStore("lfstore",true);
			
			// A store always writes record 1: it is added on first use and overwritten after that.
			if (lfstore.getNextRecordID()==1){
				lfstore.addRecord(buffer,0,buffer.length);
			}else{
				lfstore.setRecord(1,buffer,0,buffer.length);
			}
			lfstore.closeRecordStore();	
			return true;
			
		} catch (Exception e){
			return false;
		}
		
	}
	

	//------------------------------------------------------------------------------
	// protected boolean restore()											
	//------------------------------------------------------------------------------
	protected boolean restore(){
	
		try{
			
			// Daten aus dem letzten Record des Stores lesen
			RecordStore lfstore = RecordStore.openRecordStore("lfstore",true);
			
			int id =  getlastrecid(lfstore);
			
			if (id == 0){
				lfstore.closeRecordStore();
				return false;
			}
			
			byte[] erg = lfstore.getRecord(id);
			
			lfstore.closeRecordStore();
			
			String data = new String(erg);
			
			
		 	// 28 is the length for size 2: 9 elements * 3 + 1.
		 	if (data.length()<28) return false;
			
			int size = Integer.parseInt(data.substring(0,1));
			
			
			if (size!=2 && size!=3){
				return false;
			}
			
		
			// lvlInit must run before the length check, because elcount depends on the stored
			// size. It also rebuilds the elements, so any false return after this leaves an empty
			// board of that size.
			lvlInit(size);
			
			if (data.length() != elcount*3+1) return false;
			
			// alles wieder zurücksetzen
			for(int i=0;i<elcount;i++){
				element[i].reinit();
			}
			
			
			for(int i=0;i<elcount;i++){
				element[i].sval = Integer.parseInt(data.substring(2*i+1,2*i+3));

				if (data.substring(i+1+2*elcount,i+2+2*elcount).indexOf("1")>-1){
					element[i].chg = true;
				}else{
					element[i].chg = false;
				}
				
			}
			
			// kands neu setzen (mögliche werte für ein element)
			for(int i=0;i<elcount;i++){
				// Candidate counts read the row and column values, so they are built only after
				// every sval has been restored.
				element[i].kands_init();
			}
			
			//	bkands setzen (hinweise über gemachte Fehler)
			bkands_init();			
			
			
			printBG();
			gsts =1;

			// first marker
			markedid = size/2*size + size/2;

			
			return true;
			
		} catch (Exception e){

			return false;
		}
			
	}


	
	//------------------------------------------------------------------------------
	// protected void createbundles()										
	//------------------------------------------------------------------------------
	protected void createbundles(){
		
		// Each line has size slots: size rows, size columns, then the bottom sum row and the right
		// sum column.
		bundle = new int[size*2+2][size];
		
		// big evaluations
		switch (size){
			// Groups line ids so that swaps keep rows with rows and columns with columns. For size
			// 4: rows {0,1},{2,3}, columns {4,5},{6,7}.
			case 4: 
				bundlegrp = new int[4][2];
				// initialise bundlegrp
				for(int b=0;b<4;b++){
					for(int s=0;s<2;s++){
						bundlegrp[b][s] = 2*b+s;  // die id einer row (column)
					}
				}
				break;
			// For size 6 the rows form pairs {0,1},{2,3},{4,5} and the columns form triples
			// {6,7,8},{9,10,11}.
			case 6:
				bundlegrp = new int[5][];
				// initialise
				for(int b=0;b<5;b++){
					if (b<3){
						bundlegrp[b] = new int[2];
						for(int s=0;s<2;s++){
							bundlegrp[b][s] = 2*b+s;  // die id einer row (column)
						}
					}
					if (b>2){
						bundlegrp[b] = new int[3];
						for(int s=0;s<3;s++){
							bundlegrp[b][s] = 3*b+s-3;  // die id einer row (column)
						}
					}
				}
				break;
			case 8:
				bundlegrp = new int[6][];
				// initialise
				for(int b=0;b<6;b++){
					if (b<4){
						bundlegrp[b] = new int[2];
						for(int s=0;s<2;s++){
							bundlegrp[b][s] = 2*b+s;  // die id einer row (column)
						}
					}
					if (b>3){
						bundlegrp[b] = new int[4];
						for(int s=0;s<4;s++){
							bundlegrp[b][s] = 4*b+s-8;  // die id einer row (column)
						}
					}
				}
				break;
			case 9:
				bundlegrp = new int[6][3];
				// die Klassik mit 6x 3er Gruppen
				for(int b=0;b<6;b++){
					for(int s=0;s<3;s++){
						bundlegrp[b][s] = 3*b+s;  // die id einer row (column)
					}
				}
				break;
			// For any other size bundlegrp is null, and both group-swapping methods need it.
			default:
				bundlegrp = null;
		}

		
			
	}
	
	//------------------------------------------------------------------------------
	// protected void mix()										
	//------------------------------------------------------------------------------
	protected void mix(){
		
		int t1 = 0;
		int t2 = 0;
		int mix1 = 0;
		int mix2 = 0;
		
		// Makes size*size*5 swaps of two distinct positions. The do-while needs size*size >= 2, or
		// it never ends.
		for(int i=0; i < size*size*5; i++){
			t1 = getzfzahl(size*size) -1;
			do{
				t2 = getzfzahl(size*size) -1;
			}while(t2==t1);	// verhindern, das beide nicht gleich sind

			mix1 = vals[t2];
			mix2 = vals[t1];
			
			vals[t2] = mix2;
			vals[t1] = mix1;
		}
		
		// hval holds the hidden solution: the shuffled 1..size*size laid over the inner cells row
		// by row.
		for(int r=0;r<size;r++){
			for(int c=0;c<size;c++){
				element[bundle[r][c]].hval = vals[r*size+c]; 
			}
		}
		
		int sum=0;
		
		// Lines 0..size-1 (rows) put their total into the right column; lines size..2*size-1
		// (columns) put theirs into the bottom row. For size 2 with vals 3,1,4,2, the row sums are
		// 4 and 6 and the column sums are 7 and 3.
		for(int r=0;r<2*size;r++){
			sum=0;
			for(int c=0;c<size;c++) sum=sum+element[bundle[r][c]].hval;
			if (r<size){
				element[bundle[2*size+1][r]].sval = sum;
			}else{
				element[bundle[2*size][r-size]].sval = sum;
			}
		}
		
	}
	
	//------------------------------------------------------------------------------
	// protected void switchbundlegrp(int g1, int g2)										
	//------------------------------------------------------------------------------
	protected void switchbundlegrp(int g1, int g2){
		// Swaps the hidden values line for line between two groups. g2 must have at least as many
		// lines as g1.
		int n = bundlegrp[g1].length;
		int n2 = n*size;
		int[] galt = new int[n2];
		int[] ghin = new int[n2];
		for(int s=0; s<n; s++){
			for(int i=0; i<size; i++){				
				galt[s*size+i] = element[bundle[bundlegrp[g1][s]][i]].hval;
				ghin[s*size+i] = element[bundle[bundlegrp[g2][s]][i]].hval;
			}
		}
		for(int s=0; s<n; s++){
			for(int i=0; i<size; i++){				
				element[bundle[bundlegrp[g2][s]][i]].hval = galt[s*size+i];
				element[bundle[bundlegrp[g1][s]][i]].hval = ghin[s*size+i];
			}
		}
	}

	//------------------------------------------------------------------------------
	// protected void switchinbundlegrp()										
	//------------------------------------------------------------------------------
	protected void switchinbundlegrp(){
		// in jeder bundle vertauschen
		int n = bundlegrp.length;
		int b1= 0; int b2 = 0; int nn = 0;
		for(int i=0; i<n; i++){
			nn = bundlegrp[i].length;
			// Groups of only two lines are left unchanged here; larger groups get two distinct
			// random lines swapped.
			if (nn>2){
				b1 = bundlegrp[i][getzfzahl(nn)-1];
				do{
					b2 = bundlegrp[i][getzfzahl(nn)-1];
				}while(b1==b2);
				int[] galt = new int[size];
				int[] ghin = new int[size];
				for(int s=0; s<size; s++){				
					galt[s] = element[bundle[b1][s]].hval;
					ghin[s] = element[bundle[b2][s]].hval;	
				}
				for(int s=0; s<size; s++){				
					element[bundle[b2][s]].hval = galt[s];
					element[bundle[b1][s]].hval = ghin[s];
				}
			}
		}
	}


	//------------------------------------------------------------------------------
	// protected void switchvals()										
	//------------------------------------------------------------------------------
	protected void switchvals(){
		

		String str = "123456789";
		String str2 = "431857962";
		
		int last = 1;
		
		String[] halt = new String[4];
		
		halt[0] = str.substring(0,size);
		last = halt[0].length()-1;
		
			
		int r = 0;
		
		for(int i=0; i<3; i++){
			// Each pass rotates the string by 1..size-1 places. For size 4 with r = 1, "1234"
			// becomes "2341".
			r = getzfzahl(last);
			halt[i+1] = halt[i].substring(r) + halt[i].substring(0,r);
			
		}

	
		str2 = halt[3];
		
		
		int n[] = new int[size]; 
		
		for(int i=0; i<size; i++){
			n[i] = Integer.parseInt(str2.substring(i,i+1));
		}
		
		
		for(int i=0; i<elcount; i++){
			// Relabels every hidden value through the rotation, so each hval must lie in 1..size.
			element[i].hval = n[element[i].hval-1];
		}
		
		
	}
	
	//------------------------------------------------------------------------------
	// protected void selection()										
	//------------------------------------------------------------------------------
	protected void selection(){
		
		// Fixes one editable cell per call: the one holding the smallest hidden value still open.
		// Its solution is written into sval.
		for(int i=1; i <= (size*size); i++){
			for(int ii=0; ii < size*(size+1); ii++){
				if ( element[ii].chg && element[ii].hval == i){
					element[ii].chg = false;
					element[ii].sval = element[ii].hval;
					element[ii].printElement(bggr,ii);
					return;
				}
			}
		}
	}
	

	//------------------------------------------------------------------------------
	// public void printBG()										
	//------------------------------------------------------------------------------
	public void printBG(){

		// font setzen
		bggr.setFont(ifont[curfontsize]);

		printRaster();
		
		for(int i=0;i<elcount;i++){
			element[i].printElement(bggr,i);
		}

	}

	
	//------------------------------------------------------------------------------
	// protected void printRaster()										
	//------------------------------------------------------------------------------
	protected void printRaster(){
		
		bggr.setColor(0x000000);
						
	}



	//------------------------------------------------------------------------------
	// public void commandAction(Command command, Displayable displayable)										
	//------------------------------------------------------------------------------
	public void commandAction(Command command, Displayable displayable) {
		if (command == ctip ){
			selection();
			if (winner()) gsts = 3;
			this.repaint();
		}
		if (command == cneu ){
			newgame();
			this.repaint();
		}

		if (command == cp2 ){
			// lvlInit rebuilds the elements, which newgame then fills.
			lvlInit(2);
			newgame();
			this.repaint();
		}
		
		if (command == cp3 ){
			lvlInit(3);
			newgame();
			this.repaint();
		}
		
		if (command == cp4 ){
			lvlInit(4);
			newgame();
			this.repaint();
		}

		if (command == cend ){
			anw.notifyDestroyed();	
		}

	}
	

	
	//------------------------------------------------------------------------------
	// protected void paint(Graphics g)										
	//------------------------------------------------------------------------------
	protected void paint(Graphics g){

		// The background image keeps the cells, so marker and value area are drawn
		// on top of it on each repaint.
		g.drawImage(imBG,0,0,Graphics.TOP | Graphics.LEFT);
		
		g.setFont(gfont);
		if (gsts==1){
			element[markedid].printMark(g);
		}
		if (gsts==2){
			element[markedid].printMark(g);
		}
		
		if (valarea_shown && element[markedid].chg) printArea(g);
		
		if (gsts==3){
			
			
			g.setColor(100,100,100);
			g.fillRoundRect(gx+gw/8,gy+gh/4,gw*3/4,gh/2, gw/8, gw/8);
			g.setColor(255,255,255);
			g.fillRoundRect(gx+gw/8,gy+gh/4,gw*3/4-5,gh/2-2, gw/8, gw/8);
		
			g.setColor(100,100,100);
			g.drawRoundRect(gx+gw/8,gy+gh/4,gw*3/4-5,gh/2-2, gw/8, gw/8);
			
			
		
			g.setColor(150,0,0);
			g.setFont(ifont[0]);
			g.drawString("WINNER!", gx+gw/2, gy+gh/2 - ifont[0].getBaselinePosition()/2, Graphics.HCENTER | Graphics.TOP);
		}
		
	}

	//------------------------------------------------------------------------------
	// protected int getZiel(int ausgang, int ziel)										
	//------------------------------------------------------------------------------
	protected int getZiel(int ausgang, int ziel){
		// gibt -1 zurück wenn kein weg möglich
		
		// ausgang = element id
		// 1 = rechts / 2 = unten / 3 = links / 4 = oben

		int ret = -1;
		int endele = 0;	
		int endelo = elcount-1;
		
		switch(ziel){
			case 1: ret = ausgang + 1;
					// Moving right from the last column lands on a multiple of elcountb. With 4
					// columns, id 3 + 1 = 4 is refused.
					if (ret % elcountb == 0) ret = -1; // checkt überlauf
					break;
			case 2: ret = ausgang + elcountb;
					if (ret > endelo) ret = -1;	// checkt überlauf
					break;
			case 3: if (ausgang % elcountb == 0){
						ret = -1;
					}else{
						ret = ausgang - 1;
					}
					break;
			case 4: ret = ausgang - elcountb;
					if (ret < endele) ret = -1;	// checkt überlauf
					break;
		}
		
		return ret;
		
	}


	//------------------------------------------------------------------------------
	// protected int markmove(int direction)										
	//------------------------------------------------------------------------------
	protected int markmove(int direction){
		
		int ziel = getZiel(markedid,direction);
		
		if (ziel==-1){
			return 0;
		}else{
			markedid = ziel;
			if (valarea_shown) setArea();
			this.repaint();
			return 1;
		}
		
	}
	

	//------------------------------------------------------------------------------
	// protected int getzfzahl(int max)										
	//------------------------------------------------------------------------------
	protected int getzfzahl(int max){
		// 1-based draw; callers subtract 1 to get an index.
		return (Math.abs(rand.nextInt()) % max) +1;
		
	}
	
	//------------------------------------------------------------------------------
	// protected boolean elinlist(int ival, int[] ilist)										
	//------------------------------------------------------------------------------
	protected boolean elinlist(int ival, int[] ilist){
	
		for(int i=0; i<ilist.length; i++){
			if (ival == ilist[i]) return true;
		}	
		return false;	
	}

	//------------------------------------------------------------------------------
	// protected void handleArea()										
	//------------------------------------------------------------------------------
	protected void handleArea(){
		
		// Hidden goes to shown with hints, and shown with hints goes to hidden. Shown without
		// hints happens only after a tap, and the next toggle adds the hints.
		if (!valarea_shown){
			hint = true;
			setArea();
			valarea_shown = true;
		}else{
			if (!hint){
				hint = true;
				setArea();
			}else{
				valarea_shown = false;
				hint = false;
			}
		}
		this.repaint();
	}
	
	
	//------------------------------------------------------------------------------
	// protected void keyPressed(int keycode)										
	//------------------------------------------------------------------------------
	protected void keyPressed(int keycode){

		int gameaction = getGameAction(keycode);
		
		// The '#' key toggles the value area.
		if (keycode == KEY_POUND){
			handleArea();
			return;	
		}

		// Digit keys are excluded because many phones also report 2/4/6/8/5 as game
		// actions. A digit must enter a value, not move the marker.
		if ( (gameaction==UP || gameaction==DOWN || gameaction==LEFT || gameaction==RIGHT || gameaction==FIRE)
				&& !(keycode >= KEY_NUM0 && keycode <= KEY_NUM9)){
			// joystick is set here and in pointerPressed but never cleared in this class. From
			// then on every key takes the entry branch below, so a digit is written directly.
			joystick = true;
			
					
			switch (gameaction){
				case UP: markmove(4);
					break;
				case DOWN: markmove(2);
					break;
				case RIGHT: markmove(1);
					break;
				case LEFT: markmove(3);
					break;
				case FIRE: handleArea();
					break;
			}
		
		}			
		
		
		// gsts: 1 = moving the marker, 2 = waiting for a digit, 3 = solved. Any key pressed in
		// state 2 returns to state 1.
		if (gsts==1 && !joystick){
			
			switch (gameaction){
				case UP: markmove(4);
					break;
				case DOWN: markmove(2);
					break;
				case RIGHT: markmove(1);
					break;
				case LEFT: markmove(3);
					break;
				case FIRE: 
					if (element[markedid].chg) gsts = 2;
					this.repaint();
					break;
			}
		
			if (keycode==KEY_STAR){
				if (element[markedid].chg){
					gsts = 2;
					this.repaint();	
				}
			}
		
		}else if(gsts==2 || joystick){
			
			gsts =1;
		
			// The digit keys enter 0..9, so KEY_NUM0 stores 0 and clears the cell. Only single
			// digits can be entered from keys.
			if (keycode>=KEY_NUM0 && keycode<=KEY_NUM9 && element[markedid].chg){
				if ( (keycode-KEY_NUM0)<=size*size){
					element[markedid].setval(keycode-KEY_NUM0);
					if (valarea_shown) setArea();
					element[markedid].printElement(bggr,markedid);
					if (winner()) gsts = 3;
				}
			}
			this.repaint();
		}
		
	}

	
	//------------------------------------------------------------------------------
	// protected void keyRepeated(int keycode)										
	//------------------------------------------------------------------------------
	protected void keyRepeated(int keycode){
		keyPressed(keycode);
	}


	//------------------------------------------------------------------------------
	// protected boolean winner()
	//------------------------------------------------------------------------------
	protected boolean winner(){
		
		int r;
		// rows, columns
		for(r=0;r<2*size;r++){
			int sum=0;
			for(int c=0;c<size;c++){
				sum = sum + element[bundle[r][c]].sval;
			}
			if (r<size){
				if (element[bundle[2*size+1][r]].sval!=sum){
					return false;
				}
			}else{
				if (element[bundle[2*size][r-size]].sval!=sum){
					return false;
				}
			}
		}
		
		//sheck inner elements for unfull elements and playing
		String searchidstr = ";";
		for(int i=0; i< size*(size+1); i++){
			if (element[i].c < size && element[i].r < size){
				if (element[i].sval == 0){
					return false;
				}
				if ( searchidstr.indexOf(";"+element[i].sval) < 0 ){
					if ( element[i].sval < size*size){
						searchidstr = searchidstr + element[i].sval + ";";
					}
				}else{
					return false;
				}
			}
		}
		 
		return true;

	}
	
	//------------------------------------------------------------------------------
	// protected int getlastrecid(RecordStore lfstore)
	//------------------------------------------------------------------------------
	protected int getlastrecid(RecordStore lfstore){
		
		RecordEnumeration enu;

		int id= 0;
		try{
			
			// Without a comparator the enumeration order is not defined. The id kept is simply the
			// last one enumerated, and 0 means no record was found.
			enu = lfstore.enumerateRecords(null, null, false);
			while(enu.hasNextElement()){
				id = enu.nextRecordId();
			}					

		}catch(Exception e){
			id = 0;
		}

	
		return id;
	}


	//------------------------------------------------------------------------------
	// protected void pointerPressed(int x, int y)
	//------------------------------------------------------------------------------
	protected void pointerPressed(int x, int y){

		joystick = true;
		
		// valarea überprüfen
		if (valarea_shown && element[markedid].chg){
			
			
			int vax = element[markedid].vax;
			int vay = element[markedid].vay;
			if (vax < x && x < vax+va_w && vay <y && y < vay+va_w ){
				
				// Maps the tap to one of the 3x3 buttons; index is 1-based and capped at
				// size*size.
				int sx = (x-vax)/(va_w/3);
				if (sx < 0) sx = 0;
				int sy = (y-vay)/(va_h/3);
				if (sy < 0) sy = 0;
				int index = sy*3+sx+1;
				if (index > this.size*this.size) index = this.size*this.size;
				
				// Tapping a value already present in the row or column clears the cell instead.
				// With hints off all counts are 0, so a tap always sets.
				if (va_vals[index-1] == 0){
					element[markedid].setval(index);
				}else{
					element[markedid].setval(0);
				}
				
				element[markedid].printElement(bggr,markedid);
				if (winner()) gsts = 3;
				
				valarea_shown = false;
				this.repaint();
				return;
			}

		}
		
		
		// Outside the value area a tap selects the grid cell under it and opens the area there.
		int xc = (x-gx)/elw;
		if (xc<0) xc = 0;
		if (xc>size) xc = size;
		 
		int yc = (y-gy)/elh;
		if (yc<0) yc = 0;
		
		int idx = ((size+1)* yc) + xc;
		
		if (idx>=0 && idx<elcount){
			markedid = idx;
			setArea();
			valarea_shown = true;
			this.repaint();
		}

	
	}

	//------------------------------------------------------------------------------
	// protected void setArea()
	//------------------------------------------------------------------------------
	protected void setArea(){
		
		for(int i=0; i<size*size; i++) va_vals[i] = 0;
		
		if (hint){
			int b;
			for(int i=0; i < element[markedid].bundles.length; i++){
				b =  element[markedid].bundles[i];
				for(int ii=0; ii < bundle[b].length; ii++){
					// Counts how often each value occurs in the marked cell's row and column. An
					// inner cell lies in both, so its own value is counted twice.
					int y = element[bundle[b][ii]].sval; 
					if (y>0 && y<=size*size )va_vals[y-1]++;
				}
			}
		}
	}

	//------------------------------------------------------------------------------
	// protected void printArea(Graphics g)
	//------------------------------------------------------------------------------
	protected void printArea(Graphics g){

		g.setColor(255,255,255);
		
		g.fillRoundRect(element[markedid].vax,element[markedid].vay, va_w, va_h, 4,4);
		g.setColor(0);
		g.drawRoundRect(element[markedid].vax,element[markedid].vay, va_w, va_h, 4,4);
	

		for(int i=0; i<size*size; i++){
			int x = element[markedid].vax + 2 + (i%3)*(va_bw+1);
			// Buttons are laid out three per row. Index i sits at column i%3 and row i/3, each
			// button with a 1 pixel gap.
			int y = element[markedid].vay + 2 + (i/3)*(va_bh+1);
			
			// check used values
			
			if (va_vals[i] == 0 || !hint){
				// Values not yet used in the row or column, or every value when no hint is wanted,
				// are drawn as free buttons.
				g.setColor(0,0,255);	
				g.fillRoundRect(x,y,va_bw,va_bh, 2,2);
			}
			
			if (element[markedid].sval == i+1){
				if (hint){
					// A count of exactly 2 means only the cell itself, counted once by row and
					// once by column, holds this value. Anything higher means a clash.
					if (va_vals[i]==2){
						g.setColor(0,255,0);
					}else{
						g.setColor(255,0,0);
					}
				}else{
					g.setColor(0,0,255);
				}

				g.fillRoundRect(x,y,va_bw,va_bh, 2,2);
			}
				
		}
		
	}


	//------------------------------------------------------------------------------
	// protected void bkands_init()	
	//------------------------------------------------------------------------------
	protected void bkands_init(){
		// bkands[line][v] counts the cells of a line holding v; slot 0 counts empty cells. Inner
		// values run up to size*size.
		bkands = new int[2*size][size*size+1];
		for(int r=0; r<2*size; r++){
			for(int c=0; c<size; c++){
				bkands[r][element[bundle[r][c]].sval]++;
			}
		}
	}
	

	

	
	
	
	//------------------------------------------------------------------------------
	// inner class FElement
	//------------------------------------------------------------------------------
	class FElement{
		
		int id = 0;
		int hval = 0;		// helper value für Gruppenrechnung
		int sval = 0;		// Wert für Feld
		int kand = 0;		// kandidat
		int home = 0;		// home von scout
		
		boolean chg = true;
		
		CumuloGrid grid;
		int x= 0;
		int y= 0;
		int r= 0;
		int c= 0;
		
		// pos und groesse für value area
		int vax= 0;
		int vay= 0;
		
		int bundles[];		// die id's der bundles an denen man teilnimmt
		
		//-----------------------------------------------
		// Konstruktor
		//-----------------------------------------------		
		public FElement(int id, int hval, CumuloGrid grid){
			this.id = id;
			this.grid = grid;
			this.hval = hval;
			
			kands = new int[size+1];
			
			x = getX(this.id);
			y = getY(this.id);
			
			// Ids run row-major over elcountb columns. With size 3 (4 columns), id 6 gives r 1, c
			// 2.
			r = this.id / elcountb;
			c = this.id % elcountb;
			
			bundles = new int[2];
				
			// Orginal-Felder belegen
			if (r<size && c<size){
				// Inner cell (r, c) goes into row line r at slot c and into column line size+c at
				// slot r. So bundle[0..size-1] are the rows and bundle[size..2*size-1] are the
				// columns. bundle must already be allocated by createbundles before any element is
				// built.
				bundle[r][c] = this.id;
				bundles[0] = r;
				
				bundle[size+c][r] = this.id;
				bundles[1] = size+c;
			}
			
			//multiplikation
			if (r==size && c<size){
				// The bottom row forms line 2*size. mix writes the column totals here, and slot c
				// lines up with column line size+c.
				bundle[2*size][c] = this.id;
				bundles[0] = 2*size;
				chg = false;
			}
			
			//addition
			if (c==size && r<size){
				// The right column forms line 2*size+1 and holds the row totals. The corner cell
				// (r == c == size) joins no line and keeps bundles {0,0}. reinit is what later
				// makes it non-editable.
				bundle[2*size+1][r] = this.id;
				bundles[0] = 2*size+1;
				chg = false;
			}
			
			// positionen für value area en
			vax = x - elw/3;
			if (c==0) vax = x;
			if (c==size) vax = x - elw + elw/3;
			vay = y - elh/3;
			if (r==0) vay = y;
			if (r==size) vay = y - elh + elh/3;
		}
		
		
		//-----------------------------------------------
		// public boolean setval(int sval)
		//-----------------------------------------------		
		public boolean setval(int sval){
			
			this.sval = sval;
			
			return true;
		}

		
		//-----------------------------------------------
		// int[] kands
		//-----------------------------------------------		
		int[] kands;		
		
		//-----------------------------------------------
		// public void kands_init()
		//-----------------------------------------------		
		public void kands_init(){
			// kands[v] counts v over the cell's row and column, with slot 0 for empty cells. A sum
			// cell's line holds sums of size values of at most size*size each.
			kands = new int[size*size*size+1];
			for(int i=0; i<size; i++){
				// row
				kands[element[bundle[bundles[0]][i]].sval]++;
				// column
				kands[element[bundle[bundles[1]][i]].sval]++;
			}
		}

		//-----------------------------------------------
		// public void kands_add(int znr)
		//-----------------------------------------------		
		public void kands_add(int znr){			
			kands[znr]++;
		}
		
		//-----------------------------------------------
		// public void kands_del(int znr)
		//-----------------------------------------------		
		public void kands_del(int znr){
			kands[znr]--;
		}
		
		
		//-----------------------------------------------
		// public void kands_addinfo(int znr)
		//-----------------------------------------------		
		public void kands_addinfo(int znr){			
			for(int i=0; i<size; i++){
				// row / column
				element[bundle[bundles[0]][i]].kands_add(znr);
				element[bundle[bundles[1]][i]].kands_add(znr);
			}		
		}

		//-----------------------------------------------
		// public void kands_delinfo(int znr)
		//-----------------------------------------------		
		public void kands_delinfo(int znr){			
			for(int i=0; i<size; i++){
				// row / column
				element[bundle[bundles[0]][i]].kands_del(znr);
				element[bundle[bundles[1]][i]].kands_del(znr);
			}		
		}
		

		//-----------------------------------------------
		// public int kands_count()
		//-----------------------------------------------		
		public int kands_count(){
			// Returns -1 for a filled cell. Otherwise it returns how many of 1..size are absent
			// from the row and column, and kand keeps the highest of them.
			if (sval > 0) return -1;		
			
			int i = 0;
			for(int ii=1; ii<(size+1); ii++){
				if (kands[ii]==0){
					i++;
					kand = ii;
				}
			}
				
			return i;
		}

		//-----------------------------------------------
		// public void bkands_addinfo(int znr)
		//-----------------------------------------------		
		public void bkands_addinfo(int znr){			
			bkands[bundles[0]][znr]++;
			bkands[bundles[1]][znr]++;	
		}

		//-----------------------------------------------
		// public void bkands_delinfo(int znr)
		//-----------------------------------------------		
		public void bkands_delinfo(int znr){			
			bkands[bundles[0]][znr]--;
			bkands[bundles[1]][znr]--;	
		}
		
		
		//-----------------------------------------------
		// public void reinit()
		//-----------------------------------------------		
		public void reinit(){
			sval = 0;
			// Only inner cells are editable. Sum cells and the corner stay fixed.
			if (r<size && c<size){
				chg = true;
			}else{
				chg = false;
			}
		}

		
		//-----------------------------------------------
		// protected int getX(int ele)			
		//-----------------------------------------------		
		protected int getX(int ele){
			// gw is a multiple of elcountb, so this works out to gx + c*elw.
			return gx + (ele % elcountb)*gw/elcountb;
		
		}
		
		
	
		//-----------------------------------------------
		// protected int getY(int ele)			
		//-----------------------------------------------		
		protected int getY(int ele){
			return gy + (ele / elcountb)*gh/elcounth;
		}
		
	
		//-----------------------------------------------
		// public void printElement(Graphics g, int ele)			
		//-----------------------------------------------
		public void printElement(Graphics g, int ele){
							
			// Leerelement
			g.setColor(255,255,255);
			// The 2 pixel inset keeps the cell border from being painted over.
			g.fillRect(x+2,y+2,elw-3,elh-3);
			
			g.setColor(0,0,0);
			g.drawRect(x,y,elw,elh);
			
			if (chg) g.setColor(0,0,180);
			if (sval>0)g.drawString(""+sval,x+elw/2, y+topy, Graphics.HCENTER | Graphics.TOP);
	
			// möglichkeit um schnell infos einzubauen
			if (r==size && c==size){
				// info für home (für schnellen fund von feldern die nicht besetzt werden können)
				g.setColor(0,0,200);
				g.fillRect(x+3, y+elh/2-3, elw-6, 6);
				g.fillRect(x+elw/2-3, y+3, 6, elh-6);
			}
		}
	
		//-----------------------------------------------
		// public void printMark(Graphics g)			
		//-----------------------------------------------
		public void printMark(Graphics g){
			// Later colours win: blue while the area is open on an editable cell, red during digit
			// entry, green otherwise.
			if (gsts==1) g.setColor(0,150,0);
			if (joystick || gsts==2 ){
				if (chg) g.setColor(255,0,0);
			}
			if (chg && valarea_shown) g.setColor(0,0,255);
			
			g.drawRect(x,y,elw,elh);
			g.drawRect(x+1,y+1,elw-2,elh-2);
		}
	}
	

	
	//------------------------------------------------------------------------------
	// protected int processKands(Graphics g, boolean print, boolean hit, boolean fast)										
	//------------------------------------------------------------------------------
	protected int processKands(Graphics g, boolean print, boolean hit, boolean fast){
		int iter = 0;

		for(int i=0; i<element.length; i++){
			// wenn nur mehr ein kand übrig, diesen einsetzen
			if ( element[i].kands_count() == 1){
				iter++;
				if (print){
					g.setColor(0,200,0);
					g.fillRect(element[i].x+3, element[i].y+elh/2-3, elw-6, 6);
					g.fillRect(element[i].x+elw/2-3, element[i].y+3, 6, elh-6);
				}
				if (fast) {
					element[i].setval(element[i].kand);
					history.addElement(element[i]);
				}
			}
			
			// fehler im spiel aufgehaltet
			if (element[i].kands_count() == 0){
				if (print){
					g.setColor(200,0,0);
					g.fillArc(element[i].x+3, element[i].y+3, elw-6, elh-6, 0, 360);
				}
				if (fast) return -1;
			}
			
			
			// gesetzter wert kommt in row / column zu oft vor
			if (element[i].chg && element[i].sval >0){
				
				
				// The cell's own value already adds 2 here, once from its row and once from its
				// column.
				if (element[i].kands[element[i].sval] > 3) {
					if (print){
						g.setColor(200,0,0);
						g.drawArc(element[i].x+3, element[i].y+3, elw-6, elh-6, 0, 360);	
					}
					if (fast) return -1;
				}
					
				
			}
		
		}
		return iter;
	}

	protected int processHomes(Graphics g, boolean print, boolean hit, boolean fast){
		// rows / bundle
		int i = 0;
		int iter = 0;
	
		for(i=0; i<2*size; i++){
			// A value with no count in the line yet, that fits exactly one empty cell of the line,
			// must go into that cell.
			for(int sval=1; sval<=(size); sval++){
			
				// bundle fast full?
				if (bkands[i][sval] == 0){
				
					// get a zero-element-kandidaten probability
					int zeros = 0;
					int zeroid = 0;
					for(int ii=0; ii<size; ii++){
						if (element[bundle[i][ii]].sval == 0 
							&& element[bundle[i][ii]].kands[sval] == 0){
							zeros++;
							zeroid =  bundle[i][ii]; 
						}
					}
				
					// only one kand
					if (zeros == 1){
						iter++;
						if (print){
							g.setColor(0,0,200);
							g.fillRect(element[zeroid].x+3, element[zeroid].y+elh/2-3, elw-6, 6);
							g.fillRect(element[zeroid].x+elw/2-3, element[zeroid].y+3, 6, elh-6);
						}
						if (fast) {
							element[zeroid].setval(sval);
							history.addElement(element[zeroid]);
						}
					}
				
					// fault in game
					if (zeros == 0) {
						if (print){
							int ax, ay, aw, ah;
							ax = element[bundle[i][0]].x + 3;
							ay = element[bundle[i][0]].y + 3;
							aw = element[bundle[i][size-1]].x + elw - ax - 3;
							ah = element[bundle[i][size-1]].y + elh - ay - 3;

							g.setColor(200,0,0);	
							g.drawRoundRect(ax,ay,aw,ah,elw/3,elh/3);
						}
						if (fast) return -1;
					}
				
				}
			}
		}
		return iter;
	}
	
	
	//------------------------------------------------------------------------------
	// protected int solve()										
	//------------------------------------------------------------------------------
	protected int solve(){

		
		// history must exist before the fast processing passes add to it.
		history = new Vector(20, 10);

		int iter = 0;
		boolean loop = true;
		
		int iterh = 0;
		int iterk = 0;
		
		while (loop && !winner()){
			iter++;

			// Einsetzen von Zahlen die die ganze Row bis auf ein Feld cummulieren
			// Prüfung bestomm nicht kandidaten ->false!
			// Prüfung ein feld sein kandidat hat -> ein feld sein wert setzen und restiteration -> false!
			// Prüfung keine kandidat mehr oder z.b. bundlesum ->ende aber inner Liegende < size*size ->false!
			
			iterk = processKands(null, false, false, true );
			if (iterk<0) loop = false;
			
			// Einsetzen von Zahlen die in einer Row nur einmal vorkommen z.b. bei mehreren 
			if (iterk==0){
				iterh = processHomes(null, false, false, true );
				if (iterh<0) loop = false;
			}
			
			// global miss/hit check wenn in allen phasen kein eintrag dann nach vorgang rest vom kandidat lesen
			
			if ((iterk+iterh)==0){
				// wenn nix gefunden, dann nächst kleinsten element holen
				for(int x=0; x < size*size; x++){
					if (element[x].sval == 0 && element[x].kands_count()>0){
						element[x].setval(element[x].kand);
						break;
					}
				}
			}
			
			
			// The hard limit of 300 rounds stops the loop when no progress is made.
			if (iter == 300) loop = false;
		}

		return 1;
	}	
	

	protected int solve_stepback(){
		
		// The local element shadows the array field. history must not be empty, or lastElement
		// throws.
		FElement element = (FElement)history.lastElement();
		element.setval(0);
		history.removeElement(element);
		
		return 1;
	}
	

}
