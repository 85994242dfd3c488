/*
 * Implements Go rules and position analysis for a 19x19 board held in a 21x21 array with a
 * one-point border. Play and Pass push undo records onto PlayStack and Back pops them, keeping the
 * R table vectorR, the forwarding array activechain, the capture counts in hama and a random-key
 * XOR hash consistent at every step. ForcePlay and ForceBack let either colour move during
 * look-ahead reading, such as the ladder search in canSichoCapture. SetTeban must run first to
 * build R objects from the stones on the board. scoreCalculation then builds F groupings, runs the
 * ordered CalculationAllXY passes through Xpotential, settles dead stones and seki, and writes one
 * character per point into smap. A timer thread sets tooMuchTime after 2.5 seconds, after which
 * Play, Back and getChokeEyes throw RuntimeException.
 */
package elreto;

import java.awt.Point;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

/**
 * Runnable only serves the timer thread that GOBAN2 starts for the tooMuchTime flag.
 */
public class gorule implements Runnable {

static final String VERSION="Ver 22.3.1";

/**
 * Bit values that getEyeValue ORs into an eye score: 0x80 for search mode 8, 0x100 for mode 2 and
 * 0x200 for mode 1. UNKNOWN is returned when the search fails, and calculateEye stores TEIRE as an
 * F's stat.
 */
public static final int TEIRE=0x80;
public static final int  QUICK=0x100;
public static final int  SEKI=0x200;
public static final int  UNKNOWN=0x400;
public static final int  DEFECT=0x800;
public static final int  DQUICK=0x1000;
public static final int POT_CONNECT=0x100;
public static final int POT_CONNECT2=300;



/**
 * One character per board point, written by scoreCalculation and read 1-based through getScoreMap.
 */
public char smap[][];
/**
 * Per point at [x-1][y-1], the F id that owns it, or 500 plus the R id for points that fall in
 * PublicSea; familyMap rebuilds it on each call.
 */
public int fmap[][];
/**
 * For an eye point, associate holds e*512+pw.x*20+pw.y, and the stone point pw holds 20*x+y
 * pointing back, so calculateEye can recover e from a stone. The x*20+y part is at most 399, so
 * dividing by 512 isolates e.
 */
private int associate[][];
/**
 * Indexed x*GobanSize2+y; indices 0 and 20 on either axis form the border around the playing area
 * 1..19.
 */
public Z goban[];
public int step;
public int teban;
public int okigo;
public int Komi;
/**
 * hama[0] counts captures made by Black and hama[1] those made by White; Play adds a move's
 * captures and Back subtracts them.
 */
public int hama[];


public static final int GobanSize=19;
public static final int GobanSize2=21;

/**
 * Play returns one of these negatives for an illegal move, and otherwise the number of stones it
 * captured.
 */
public static final int G_ERR_NONEMPTY=-1;
public static final int G_ERR_OUTSIDE=-2;
public static final int G_ERR_KO=-3;
public static final int G_ERR_SUISIDE=-4;
public static final int G_ERR_SUPERKO=-5;
public static final int G_ERR_MEMORY=-6;
public static final int G_ERR_STACKOVER=-8;
public static final int G_ERR_PASSPASS=-7;


/**
 * Bit flags kept in a point's g field. The low two bits carry a colour: case 0 of CalculationAllXY
 * sets g to the stone colour, and territory is stored as G_TERITORY plus a colour.
 */
public static final int G_DEATH=4;
public static final int G_DAME=8;
public static final int G_PAINT=16;
public static final int G_FALSE=32;
public static final int G_FIX=64;
public static final int G_PRIVATE=0x80;
public static final int G_DOOR=0x100;
public static final int G_HOT=0x200;
public static final int G_TERITORY=0x400;
public static final int G_SEKI=0x800;
public static final int G_PUBBUSY=0x4000;






/**
 * Values compared with an F's a field and stat(); F_LIFE and F_LIVE share 12.
 */
public static final int F_UNKNOWN=20;
public static final int F_LIFE=12;
public static final int F_LIVE=12;
public static final int F_DEATH=1;
public static final int F_SEKI=10;




/**
 * activechain[id] forwards a merged or captured R id to the id that replaced it, and 0 ends the
 * chain. activeFchain does the same for F ids after MergeFamily, and indexF maps an R id to its F
 * id.
 */
public int activechain[];
public int activeFchain[];
public int indexF[];
/**
 * Every R created, stored at the index equal to its id; Back truncates this vector to the size
 * recorded before the move.
 */
public Vector vectorR;
private Vector vectorSur;
public Vector vectorF1;
public Vector vectorF2;
private Vector vectorDoor;
private Vector vectorDame;
Vector vsemeai;



boolean debugmode=false;
int debugLevel=0;
Vector ve;
Vector vectorDoubleAttack;

/**
 * One XYT per Play, Pass or ForcePlay marker; it is created by SetTeban, so nothing can be played
 * before that call.
 */
private Stack PlayStack;
int CornerWeight;
int yoseTeban;
F PublicSea;
int parmmode;
boolean dispmode;
int potentialval;
private int eyesize;
private int nakadestones;
int startx;
int starty;
int markHotCount=0;

static final String[] tebanColor={" ","Black","White"};

Semeai semeai;
public long hash;
Pattern pat;
GobanInterface  m_callback;
EYE eye;
short enad[];
int CurrentScanx;
int CurrentScany;
boolean dirty;
Miai currentMiai;

/**
 * Set by setSuperKoMode and cleared by the first later Play that gets past the suicide and ko
 * checks, so it covers one move only.
 */
private boolean superkoFlag;

Vector vectorMiai;
/**
 * Volatile because the timer thread writes it while the analysing thread polls it.
 */
volatile boolean tooMuchTime=false;
Point debugPoint;
/**
 * The last empty, non-territory orthogonal neighbour seen by NADcode, which getEyeValue later
 * passes to chokeDoor.
 */
Point pdoor;

/**
 * Each coordinate outside 0..20 is replaced by 0 separately, so xytoz(25,3) returns the border
 * entry goban[3] instead of throwing.
 */
public Z xytoz(int x,int y){
    if(x<0 || x>GobanSize+1) x=0;
    if(y<0 || y>GobanSize+1) y=0;
	return goban[x*GobanSize2+y];
}

public gorule(){
this.GOBAN2();
}
/**
 * The timer thread starts before the arrays exist, so the 2.5 second budget counts from
 * construction. Every one of the 441 entries, border included, gets two random 64-bit keys, one
 * per colour, which PlaceStone XORs into hash.
 */
public void GOBAN2() {

new Thread(this).start();
	goban=new Z[(GobanSize2)*(GobanSize2)];
	
indexF=new int[500];
hama=new int[2];
enad=new short[12];

activechain=new int[1000];
activeFchain=new int[500];
pat=new Pattern();
superkoFlag=false;
associate =new int[GobanSize2][GobanSize2];
fmap=new int[GobanSize2][GobanSize2];
vectorMiai=new Vector(100);
Random r=new Random();
	for(int x=0;x<GobanSize2;x++){
		for(int y=0;y<GobanSize2;y++) {
		   goban[x*GobanSize2+y]=new Z(this,x,y);
		   goban[x*GobanSize2+y].hashcode[0]=r.nextLong();
    	   goban[x*GobanSize2+y].hashcode[1]=r.nextLong();

		}
	}
	

	eye=new EYE();
	pw=new Point(0,0);
}
public gorule(GobanInterface Callback ){

m_callback=Callback;
this.GOBAN2();
}
void setSuperKoMode(){
superkoFlag=true;
}
private void Recover(R r1){
 activechain[r1.id]=0;
}
/**
 * Sets bit 0x10 in c so the flood fills no longer match the point's colour; callers strip the bit
 * afterwards with c&=3.
 */
void setBusy(Z z){
     goban[z.index].c|=0x10;
}


/**
 * An occupied point returns its existing R. An empty point has its empty region flooded into a new
 * R with id 0 that is not added to vectorR, and the busy bits left by the flood are then cleared.
 */
public R createRun(Z base){
          if(base.c>0) return ZtoR(base);
            Vector V=new Vector(500);
	        int 	n= PaintIsland(base,V);
	        R r=new R(0,new Point(base.x,base.y));
	        r.id=0;
	        r.n=n;
	        r.vectorz=V;
	        for(int i=0;i<V.size();i++){
	        Point p=(Point)V.elementAt(i);
	        Z z1=xytoz(p.x,p.y);
	        z1.c&=3;
            setC(z1);
	        }
	       V=null;
	        return r;
}

public R ZtoR(Point p) {
          return ZtoR(xytoz(p.x,p.y));
}
/**
 * A negative c returns the R stored at indexR directly. Otherwise the id is followed through
 * activechain until an entry of 0. Example: stones recorded as R 3, merged into R 7 and then
 * captured into empty R 12, give activechain 3→7, 7→12 and 12→0, so ZtoR returns vectorR[12].
 */
public R ZtoR(Z z) {
int q=z.indexR;

    	     if(z.c<0)
    	     return (R)vectorR.elementAt(q);
              while(activechain[q]>0) {
              q=activechain[q];
              } 
              return (R)vectorR.elementAt(q);

}

/**
 * These setters copy one field of z into the goban entry at z.index.
 */
public  void setC(Z z){
    goban[z.index].c=z.c;
}
public  void setG(Z z){
    goban[z.index].g=z.g;
}
public  void setFEC(Z z){
    goban[z.index].falseEyeForce=z.falseEyeForce;
}
public  void setPot(Z z){
    goban[z.index].pot=z.pot;
}
public  void setIndexR(Z z){
    goban[z.index].indexR=z.indexR;
}




/**
 * Maps the sign of pot to a colour: positive gives 1, negative gives 2, zero gives 0.
 */
int GC(Point p){
    int pot=xytoz(p.x,p.y).pot;
    return pot>0?1:pot<0?2:0;
}
public static String getVersion(){
    return VERSION;
}
public  static void SZ(Z z){
System.out.print("["+z.x+","+z.y+"]");
}
/**
 * Reverses a capture. Each captured point is first removed as a liberty from the adjacent R
 * objects of the capturing colour, and then the stones are placed back with r.t. teban must still
 * be the capturing colour, which Back ensures by flipping before it calls this.
 */
private void UchiageRestore(R r ){
int t=teban;
int i;
        for(i=0;i<r.vectorz.size();i++){
        Point p=(Point)r.vectorz.elementAt(i);
        Z z=xytoz(p.x,p.y);
        for(int j=0;j<z.a;j++){
            Z z1=xytoz(z.px[j],z.py[j]);
            int c=z1.c;
            if(c==t){
            R r1=ZtoR(z1);
                      r1.RemoveLiberty(p);
            updateR(r1);
            }
        }
	}
	for(i=0;i<r.vectorz.size();i++){
        Point p=(Point)r.vectorz.elementAt(i);
        PlaceStone(p.x,p.y, r.t);
        xytoz(p.x,p.y);
	}
}
/**
 * Removes the captured R and replaces it with a new empty R over the same points, forwarding r.id
 * to the new id so ZtoR on those points finds the empty region. Each freed point is then added as
 * a liberty to adjacent R objects of colour teban, which during Play is still the mover. Returns
 * r.n, which Play adds to tori.
 */
private int Uchiage(R r){
	Point p=(Point)(r.vectorz.elementAt(0));
	// The first point goes to the constructor, so only points from index 1 on are appended to
	// vectorz.
	R newsea=new R(0,p);
	newsea.oldid=r.id;
	newsea.id=vectorR.size();
	 for(int i=0;i<r.vectorz.size();i++){
     p=(Point)r.vectorz.elementAt(i);
          if(i>0){
	      newsea.vectorz.addElement(r.vectorz.elementAt(i));
              }
	      PlaceStone(p.x,p.y,0);
         xytoz(p.x,p.y);
         }

   activechain[r.id]=newsea.id;
   activechain[newsea.id]=0;
   vectorR.addElement(newsea);

 for(int i=0;i<r.vectorz.size();i++){

     p=(Point)r.vectorz.elementAt(i);

	Z z=xytoz(p.x,p.y);
        for(int j=0;j<z.a;j++){
            Z z1=xytoz(z.px[j],z.py[j]);
            if(z1.c==teban){
                    R r1=ZtoR(z1);
                      r1.AddLiberty(p);
                      updateR(r1);
            }
        }

           }
       
return r.n;
}
/**
 * Undoes the top PlayStack entry and returns its point, or null on an empty stack. For a stone,
 * the neighbours are walked in reverse using the R ids saved in runindex: an empty neighbour that
 * was a captured R is restored, an R of the mover's colour is unmerged by clearing its activechain
 * entry, and an opponent R gets the liberty back. The stone is then lifted, the captures
 * subtracted, and vectorR cut to its earlier size.
 */
public Point Back(){

       if(PlayStack.empty() ) return null;
       if(tooMuchTime) throw new RuntimeException();
       
XYT lastmove=(XYT)PlayStack.pop();
step--;
// A pass or a ForcePlay marker with y 0 flips teban like a move, while a marker with y -1 leaves
// it alone, so Back also unwinds ForcePlay markers correctly.
if(lastmove.y >=0) teban^=3;
Point pz=new Point(lastmove.x,lastmove.y);
if(lastmove.x > 0){
Z z=xytoz(lastmove.x,lastmove.y);
int myid=z.indexR;

       for(int j=z.a-1;j>=0;j--){
	    Z z1=xytoz(z.px[j],z.py[j]);
	    int q=lastmove.runindex[j];
        R r1=(R)vectorR.elementAt(q);
        // A saved id equal to the new stone's own R is skipped; this happens when a neighbour was
        // reached through an R already merged earlier in the same Play.
        if(r1.id!=myid){
         int c=z1.c;
         if(c==0)
           { if(r1.t>0 && lastmove.tori>0)
                  { UchiageRestore(r1);
                  activechain[q]=0;
                  r1.AddLiberty(pz);
                  updateR(r1);
                 }
           }
           else
           if(c==teban){
           	// After the flip, teban is again the mover, so this branch handles R objects that were
           	// merged into the new stone.
           	activechain[q]=0;
           }else {
           r1.AddLiberty(pz);
           updateR(r1);
           }
        }
        }
        PlaceStone(pz.x,pz.y,0);
         hama[teban-1]-=lastmove.tori;
     goban[z.index].indexR=lastmove.oldrindex;
}

        // Drops the new stone's R and any empty R created by Uchiage, both of which were appended
        // after currentRsize was recorded.
        for(int q=vectorR.size();q>lastmove.currentRsize;q--){
         vectorR.removeElementAt(q-1);
          }
  return pz;
       
}
/**
 * The recorded vectorR size equals the current size, so undoing a pass removes nothing from
 * vectorR.
 */
public int Pass(){
PlayStack.push(new XYT(0,0,teban,vectorR.size()));
step++;
teban^=3;
return 0;	
}
public int Play(Point p){
 return Play(p.x,p.y);
}
/**
 * Point (0,0) is a pass. Otherwise the stone is placed, a new R is created, and each neighbour is
 * handled by colour in one pass before the legality checks.
 */
public int Play(int x,int y ){
if(x==0 && y==0)
             return Pass();
         if(tooMuchTime) throw new RuntimeException();

Z z=xytoz(x,y);
// The lookup runs before the bounds test, which is safe because xytoz clamps its coordinates.
if(x<1 || y<1 || x > GobanSize || y > GobanSize) return G_ERR_OUTSIDE;
if(z.c>0) return G_ERR_NONEMPTY;
PlaceStone(x,y,teban);
        Point p=new Point(x,y);
        debugPoint=p;
        XYT lastplay;
        
// The previous record supplies the move point and capture point for the ko test; an empty stack
// uses a blank record.
if(PlayStack.empty() ) lastplay=new XYT(0,0,0,0); else
        lastplay=(XYT)PlayStack.peek();

Point p4=new Point(lastplay.x,lastplay.y);
Point p3=new Point(lastplay.torix,lastplay.toriy);

XYT currentplay=new XYT(x,y,teban,vectorR.size());
currentplay.oldrindex=z.indexR ;
R r=new R(teban,p);
r.id=vectorR.size();
vectorR.addElement(r);
activechain[r.id]=0;
z.indexR=r.id;
goban[z.index].indexR=z.indexR;

int tori=0;
Point p2=new Point(0,0);
for(int k=0;k<z.a;k++){
     Z z1=xytoz(z.px[k],z.py[k]);
     // Each neighbour's R id is recorded before any merge or capture changes it, since Back relies
     // on these ids.
     R r1=ZtoR(z1);currentplay.runindex[k]=r1.id;
    int c=z1.c;
    Point p1=new Point(z1.x,z1.y);

    if(c==0){
          r.AddLiberty(p1);
    }else
    if(c==teban){
      // A same-colour neighbour's R is folded into the new R and forwarded to it, and the stone's
      // own point is removed from the merged liberties.
      if(r.ismember(p1)==false){
       r.MergeR(r1);
       activechain[r1.id]=r.id;
       r.RemoveLiberty(p);
       }
      }else{
       // An opponent R loses this liberty; with none left it is captured. p2 keeps the last
       // captured R's pz for the ko test.
       int d2=r1.RemoveLiberty(p);
       if(d2==0){
	   tori+=Uchiage(r1);
	   p2=r1.pz;
	   }
		}
     }
if(tori>0) {
 currentplay.tori=tori;
   currentplay.torix=p2.x;
   currentplay.toriy=p2.y;
   }
   currentplay.hash=hash;
PlayStack.push(currentplay);
hama[teban-1]+=tori;
teban^=3;
step++;
// Suicide is tested after captures, so a move that captures gains liberties from the freed points
// and stays legal.
if(r.vectorLiberty.size()==0){
         this.Back();
         return G_ERR_SUISIDE;
}
// Simple ko: this move took one stone standing on the previous move's point, and is played where
// the previous move took its single stone. Example: the previous move at (4,4) captured (4,5);
// playing (4,5) now to take (4,4) is refused and undone.
if(tori==1){
    if(lastplay.tori==1)
               if(p2.x==p4.x && p2.y==p4.y )
                   if(p.x==p3.x && p.y==p3.y ){
                   this.Back();
                return G_ERR_KO;
                   }
}
         if(this.superkoFlag){
               superkoFlag=false;
               if(superkotest())
                 {
                 this.Back();
                 return G_ERR_SUPERKO;
                 }
         }


return tori;
}

/**
 * Sets or clears c without touching any R. The hash key is chosen by the colour placed or, when
 * clearing, by the colour removed, so placing and lifting the same stone cancel out in hash.
 * Points outside 1..19 return -1.
 */
public int PlaceStone(int x,int y,int t ) {
if (x < 1 ||y < 1 || x > GobanSize || y > GobanSize) return -1;
	Z z=xytoz(x,y);
    int tt=t;
  
    if(tt==0 && z.c>0) tt=z.c&3;
	 z.setStone(t);

	  if(tt<1 || tt >2 ) { SZ(z); System.out.println("??????t="+tt+" index="+z.index);}
	  goban[z.index].c=t;
	  hash^=goban[z.index].hashcode[tt-1];
	  
	  if(dispmode){
	    m_callback.display(x,y,t,0);
	    
	  }

	return 0;
}
/**
 * Recursive flood fill over orthogonal neighbours with the same c, appending each point to V and
 * returning the count. The busy bit set on entry is what stops revisits, so callers must strip it
 * afterwards.
 */
private int PaintIsland(Z z,Vector V){
                  V.addElement(new Point(z.x,z.y));
                int n=1;
                int c=z.c;

                setBusy(z);
                  for(int j=0;j<z.a;j++){
                  Z z1=xytoz(z.px[j],z.py[j]);
                  if(z1.c==c)
                       n+=PaintIsland(z1,V);
                    
                  }
                 return n;
}

/**
 * Floods empty points whose potential magnitude is below Z.HELD. Any other neighbour whose F is
 * not F_LIFE is recorded in pw, so the last such neighbour is the one kept.
 */
private int PaintFamily(Z z,Vector V){
                  V.addElement(new Point(z.x,z.y));
                int n=1;
                int c=z.c;

                setBusy(z);
                  for(int j=0;j<z.a;j++){
                  Z z1=z.getNeighbourZ(j);
                  if( (z1.c==0) && (abs(z1.pot)<Z.HELD))
                       n+=PaintFamily(z1,V);
                  else if(ZtoF(z1).a!= F_LIFE)     {pw=new Point(z1.x,z1.y);
                  }
                  }
                 return n;
}

private Point pw;
/**
 * Floods the territory of the colour given by the point's own GC, caps the size at 7 in eyesize,
 * clears the c and G_PUBBUSY marks, and scores the area with getEyeValue. With mode 0 and a
 * bordering stone found in pw, the score is stored in associate, a positive score flags the area
 * as territory, and the F of every stone touching the area is merged into pw's F. Returns 0 when
 * GC is 0.
 */
int getEyeArea(int x,int y,int mode){
ve=new Vector(30,10);
Z z=xytoz(x,y);int t=z.GC();
if(t==0) return 0;
Point p=new Point(x,y);
pw=null;

int n=  PaintPublicEye(x,y,t,ve);
if(debugmode || debugLevel==1){
SZ(z);System.out.println(" eyeaea n="+n);
}
eyesize=n;
 if(eyesize>7) eyesize=7;

for(int i=0;i<ve.size();i++){
Point p1=(Point)ve.elementAt(i);
z=xytoz(p1.x,p1.y);z.c&=3;setC(z);
z.g&=~G_PUBBUSY;setG(z);

}
markHot(0,null);
int e=getEyeValue(ve,t);
if(debugmode || debugLevel==1)
   System.out.println("geteyevalue return "+e);
if(mode==0 && pw !=null){
// Example: x=3, y=4, pw=(2,5) and e=2 give associate[3][4]=1024+45=1069 and associate[2][5]=64.
associate[x][y]=e*512+pw.x*20+pw.y;
associate[pw.x][pw.y]=20*x+y;
Z pz=xytoz(pw.x,pw.y);

F f1=ZtoF(pz);

for(int i=0;i<ve.size();i++){
Point p1=(Point)ve.elementAt(i);
Z z1=xytoz(p1.x,p1.y);

if(e>0) 
z1.g=G_TERITORY+t;
setG(z1);

for(int j=0;j<z1.a;j++){
Z z2=xytoz(z1.px[j],z1.py[j]);
if(z2.c!=0){
  F f2=ZtoF(z2);
   MergeFamily(f1,f2);
}
}

}
 markHot(3,null);
}
return e;
}
/**
 * Besides the test, this records in pw the first visited point that holds a stone of colour t. c
 * above 3 means the point was already marked by PaintPublicEye.
 */
boolean isTeritory(int x,int y,int t ,int mode){
Z z=xytoz(x,y);int c=z.c;
 	if(pw==null && c==t)
           {pw=new Point(x,y);
         }
if(c>3) return false;


if(mode==0 && (z.g&G_TERITORY)>0 && z.GC()==t) return true;
return false;
}

/**
 * Marks each point with c|=4 so isTeritory rejects it on a second visit, then recurses into y+1,
 * x+1, y-1 and x-1 in that order.
 */
private int PaintPublicEye(int x,int y,int t,Vector V){
                  V.addElement(new Point(x,y));
                int n=1;Z z=xytoz(x,y);
                z.c|=4;setC(z);
                	 if(isTeritory(x,y+1,t,0)==true)
                       n+=PaintPublicEye(x,y+1,t,V);
                     if(isTeritory(x+1,y,t,0)==true)
                       n+=PaintPublicEye(x+1,y,t,V);
                     if(isTeritory(x,y-1,t,0)==true)
                       n+=PaintPublicEye(x,y-1,t,V);
                      if(isTeritory(x-1,y,t,0)==true)
                       n+=PaintPublicEye(x-1,y,t,V);
                  
                  
                 return n;
}

private boolean  superkotest(){

return false;
}
/**
 * Rebuilds every R from the stones now on the board and resets history, teban and step. Each
 * connected region of equal c, empty ones included, becomes an R with ids in scan order, and stone
 * regions take their empty neighbours as liberties. The test c<4 skips points already flooded, so
 * each region gets exactly one R.
 */
public void SetTeban(int t) {
vectorR=new Vector(1000);
PlayStack=new Stack();
 for(int x=1;x<=GobanSize;x++){
         for(int y=1;y<=GobanSize;y++){
         Z z=xytoz(x,y);
         int c=z.c;
         if(c<4){                
               Vector V=new Vector(300);
	        int 	n= PaintIsland(z,V);
	        R r=new R(c,new Point(x,y));
	        r.id=vectorR.size();
	        r.n=n;
	        r.vectorz=V;
	         for(int i=0;i<n;i++){
	           Point p=(Point)r.vectorz.elementAt(i);
	           z=xytoz(p.x,p.y);
	           if(z.c>0)
	              for(int j=0;j<z.a;j++){
	                 Z z1=xytoz(z.px[j],z.py[j]);
	                 // The mask c&3 ignores busy bits on neighbours that were already flooded, so
	                 // an empty neighbour still counts as a liberty.
	                 if((z1.c&3)==0){
                       r.AddLiberty(z1);
	                    }
	               }
	              z.indexR=r.id;
	              setIndexR(z);
	           }
	         
	          vectorR.addElement(r); 
             activechain[r.id]=0;
           }
         }
       }
     // Clears the busy bits that PaintIsland left over the whole board.
     for(int x=1;x<=GobanSize;x++){
         for(int y=1;y<=GobanSize;y++){
               Z z=xytoz(x,y);
               z.c&=3;
               goban[z.index].c=z.c;
         }
     }  
     teban=t;
     step=1;
     semeai=new Semeai();
}
static void Trace(String a,int b){
System.out.print(a);System.out.println(b);
}
	static void SZ(Point p){
		System.out.print("[");
 		System.out.print(p.x);
 		System.out.print(" ");
		System.out.print(p.y);
		System.out.print("]");
	}
 void showVectorFamily(Vector v){

     for(int i=0;i<v.size();i++){
  
     F f=(F)v.elementAt(i);
       if(activeFchain[f.id]==0)f.ShowFamily();
     }
}
public void  showFamilies() {
if(debugmode==false) return;
Trace("Black has ",vectorF1.size());
showVectorFamily(vectorF1);
Trace("White has ",vectorF2.size());
showVectorFamily(vectorF2);
}

public void show(){
for(int y=1;y<=GobanSize;y++){
for(int x=1;x<=GobanSize;x++){
System.out.print(xytoz(x,y).c);
}
System.out.println(" ");
}
System.out.println("potential");
for(int y=1;y<=GobanSize;y++){
for(int x=1;x<=GobanSize;x++){
System.out.print(xytoz(x,y).pot+" ");
}
System.out.println(" ");
}
System.out.println("g");
for(int y=1;y<=GobanSize;y++){
for(int x=1;x<=GobanSize;x++){
Pattern.HD3( xytoz(x,y).g);System.out.print(" ");
}
System.out.println(" ");
}

}
void snap(int n){
Z z=xytoz(12,5);
if(debugmode==false) return;
Pattern.HD3(z.g);
System.out.print(" snap at "+n+"[12,5]  yose="+z.yose+" nad= "+z.nadcode);
System.out.println(" snap end");


}


/**
 * The pass order matters. Pass 0 resets colours and potentials and pass 1 spreads potential from
 * stones; territory, doors and dame (2 to 4) read those potentials, eye areas (5) need territory,
 * and connection patterns (6) merge F objects before FamilyEye scores eyes. Death, seki and yose
 * passes follow, then Teire, which reads on the board and winds back, and addYoseDoor, which uses
 * the G_FALSE marks left by Teire.
 */
public void Xpotential(){
    CalculationAllXY(0);
    CalculationAllXY(1);
    CalculationAllXY(2);
    CalculationAllXY(3);
    CalculationAllXY(4);
    CalculationAllXY(5);
    CalculationAllXY(6);
    snap(17);
   
    
    FamilyEye();
    snap(18);
    CalculationAllXY(12);
    markDeath();
    snap(19);
    CalculationAllXY(11);

    CalculationAllXY(9);
    MarkPublicYose();
    vectorDoor=new Vector(30);
   
    
    
    CalculationAllXY(7);
    CalculationAllXY(13);
    
    Teire();
    addYoseDoor();
    snap(100);

 
    showFamilies();
    
}
   public F ZtoF(Z z){
  return RtoF(ZtoR(z));
}
/**
 * Black F ids run from 100 and White from 200, with the index id%100 in their vector; any other
 * id, 0 included, means PublicSea. Example: id 203 is vectorF2[3].
 */
public F getFfromID(int id){
int  idx=id%100;
if(id<200 && id>=100) return  (F)vectorF1.elementAt(idx);
else
if(id>=200 && id<300) return (F)vectorF2.elementAt(idx);
else return PublicSea;
}
/**
 * Follows activeFchain from the R's F id to the surviving F; unlike getFfromID, any id of 200 or
 * more is read from vectorF2.
 */
public F RtoF(R r){
int id=indexF[r.id];
while(activeFchain[id]>0) id=activeFchain[id];
int  idx=id%100;
if(id<200 && id>=100) return  (F)vectorF1.elementAt(idx);
else
if(id>=200) return (F)vectorF2.elementAt(idx);
else return PublicSea;
}
void SetAttribute(R r,int atrib){
for(int i=0;i<r.vectorz.size();i++){
Point p=(Point)r.vectorz.elementAt(i);
Z z=xytoz(p.x,p.y);
z.g=atrib;setG(z);
}
}
/**
 * Builds one family per live stone run, and then assigns each empty region. A region bordered by
 * stones of only one colour joins that colour's family and merges all the families around it. A
 * region touching both colours, or no stone at all, goes to PublicSea.
 */
public void CreateFamilyAll(){
int Rsize=vectorR.size();
vectorDoubleAttack=new Vector(100);

// PublicSea is rebuilt on each call with id 0, and MergeFamily never folds id 0 into another F.
PublicSea=new F(this,0,0);PublicSea.id=0;
vectorF1=new Vector(30,10);
vectorF2=new Vector(30,10);

// First pass: one F per live R whose t is nonzero. Ids count up in creation order, so the third
// Black F gets 102.
for(int k=0;k<vectorR.size();k++){
   if(activechain[k]>0) continue;
   R r=(R)vectorR.elementAt(k);
   if(r.t==0) continue;
   F f=new F(this,r.t,0);
   f.AddRun(r);
               int id;
               if( r.t==1) id=vectorF1.size()+100;else
                  id=vectorF2.size()+200;
       indexF[r.id]=id;
       activeFchain[id]=0;
       f.id=id;
       if(id<200)
       vectorF1.addElement(f);else
       vectorF2.addElement(f);
}
for(int k=0;k<vectorR.size();k++){
    if(activechain[k]>0) continue;
    R r=(R)vectorR.elementAt(k);
    if( r.t>0) continue;

    // SurIslands lists the distinct stone R objects bordering this empty region in vectorSur, and
    // the loop stops at the first one whose t differs from the first.
    int n=SurIslands(r);
    R r1=n>0?GetSurIsland(0):null;int i=1;
   for(;i<n;i++){
       R r2=GetSurIsland(i);
       if(r2.t!=r1.t ) break;

    }
   // More than one bordering run and a break before the end means two colours border the region;
   // a region with no bordering run (n==0) lands here too.
   if(n!=1 && i!=n){
       
       PublicSea.AddRun(r);
       SetAttribute(r,G_PUBBUSY+G_DAME);
   }else{
   // All bordering R objects share one t, so their F objects are merged into the first and the
   // region joins it.
   F f1=RtoF(r1);

   for(i=1;i<n;i++){
    R r2=GetSurIsland(i);
       F f2=RtoF(r2);
        MergeFamily(f1,f2);
  }
   f1.AddRun(r);
// The + operator binds tighter than |, so f1.t is added to G_TERITORY before the two ORs.
SetAttribute(r,G_FIX|G_PRIVATE|G_TERITORY+f1.t);
int e=getEyeValue(r.vectorz,f1.t);
   int index=r.id;

   // The region's eye score is kept in r.e for calculateEye.
   r.e=e;
   if(e>=4 && e <=8){
     for(i=0;i<r.vectorz.size();i++){
      Point p=(Point)r.vectorz.elementAt(i);
      Z z=xytoz(p.x,p.y);
      z.g=G_TERITORY+f1.t+G_FIX|G_PRIVATE;setG(z);
      }
   }
   // r.a becomes 1 for a region touched by a single R and 2 for several R objects of one colour.
   r.a=n==1?1:2;
   vectorR.setElementAt (r,index);
   indexF[r.id]=f1.id;
 
    }
}
for(int i=0;i<PublicSea.vectorRun.size();i++){
}

}

 /**
  * Returns 0 without touching vectorSur when r.t is nonzero, so findMawariDead and findMawariLive
  * clear r.t first to list a stone R's neighbours. The list is kept in the shared vectorSur that
  * GetSurIsland reads, so any later call replaces it.
  */
 public int SurIslands(R r){
  int i,j;
 if(r.t>0) return 0;
  vectorSur=new Vector(30,10);
  for(i=0;i<r.vectorz.size();i++){
        Point p=(Point)r.vectorz.elementAt(i);
        Z z=xytoz(p.x,p.y);
          for(j=0;j<z.a;j++){
             Z z1=xytoz(z.px[j],z.py[j]);
             if(z1.c!=0){
            R r1=ZtoR(z1);
            if(r1.t !=0){
               if(r1.id!=r.id)
               if(vectorSur.contains(r1)==false)
                  vectorSur.addElement(r1);
            }
            }
          }
  }
    return vectorSur.size();
}
R GetSurIsland(int n){
return (R)vectorSur.elementAt(n);
}
/**
 * Off-board coordinates read as empty, which keeps the pattern windows valid at the edge.
 */
int GetC(int x,int y){
if(x>=1 && x<=GobanSize && y>=1 && y<=GobanSize)
  return xytoz(x,y).c;else return 0;
}


void MarkInside(){
for(int i=0;i<PublicSea.vectorRun.size();i++){
    R r=(R)PublicSea.vectorRun.elementAt(i);
}
}
 /**
  * Folds f2 into f1 and forwards f2's id; merging an F with itself or merging in PublicSea (id 0)
  * does nothing.
  */
 void MergeFamily(F f1,F f2){
  int fid1=f1.id;
  int fid2=f2.id;
  if(fid1==fid2 ) return;
  if(fid2==0) return;
  f1.MergeF(f2);
  activeFchain[fid2]=fid1;
}

/**
 * Indexed by the adjusted pattern code in PatternConnect; the values for codes 1 to 11 repeat
 * every eleven entries.
 */
static final int[] patPotential={0,600,400,260,400,400,400,400,400,300,300,300,
                                    600,400,260,400,400,400,400,400,300,300,300,
                                    600,400,260,400,400,400,400,400,300,300,300,
                                    600,400,260,400,400,400,400,400,300,300,300};

/**
 * Loads the 5x5 window around (x,y), row by row, into pat and asks it for codes until one is 0 or
 * less. Each code from 1 to 39 sets this point's potential toward the colour of the first
 * connection point and merges the F objects at the two connection points. Codes 21 to 30 become
 * 10, so code 25 gives 300+10=310; codes 31 to 39 become 0, give potential 0 and end the loop
 * after their merge.
 */
int PatternConnect(int x,int y ){

Point p1,p2;
int i,j ;
pat.Reset(x,y);
Z z=xytoz(x,y);
for(j=-2;j<=2;j++)
for(i=-2;i<=2;i++) pat.SetPoint(GetC(x+i,y+j));
int patcode=0;
do {
patcode=pat.val(patcode);
// A negative result from val falls back to val3 before the range test.
if(patcode<0) patcode=pat.val3();
if(patcode>0 && patcode<40)
{
if(patcode>30) patcode=0;else
if(patcode>20) patcode=10;
int pot=patPotential[patcode]+patcode;
p1=pat.GetConnect1();
p2=pat.GetConnect2();
Point p3=pat.GetConnect3();
Z z1=xytoz(p1.x,p1.y);
Z z2=xytoz(p2.x,p2.y);
Z z3=xytoz(p3.x,p3.y);

if(debugmode || debugLevel==6) {
SZ(z);SZ(z1);SZ(z2);SZ(z3);
Trace(" conjugate. Patten Connect ",patcode);
}
int t=z1.c;
z.pot=t==1?pot: -pot;
setPot(z); 
MergeFamily(ZtoF(z1),ZtoF(z2));
}
}while(patcode>0);
return patcode;
}
/**
 * For each edge orientation hen, (dx1,dy1) steps along the edge and (dx2,dy2) steps inward; for
 * hen 0 (row y=1) these are +x and +y.
 */
static final int[] dx1table={1,0,-1,0};
static final int[] dx2table={0,-1,0,1};
static final int[] dy1table={0,1,0,-1};
static final int[] dy2table={1,0,-1,0};




/**
 * zeye is the centre point that dmaAll sets for dma. setConnectPath gives potential +40 for t 1
 * and -40 otherwise to the points strictly between p1 and p2 along the longer axis, across the
 * full span of the shorter one. Example: p1=(5,3) and p2=(2,3) set (3,3) and (4,3).
 */
Point zeye;void setConnectPath(Point p1,Point p2,int t){
int dx=p1.x-p2.x;
int dy=p1.y-p2.y;
int i,j,x,y;
int ddx=dx;
if(ddx<0) ddx=-ddx;
int ddy=dy;
if(ddy<0) ddy=-ddy;
if(ddx>ddy){
dx=dx/ddx;
if(ddy>0) dy=dy/ddy;
for(i=1;i<ddx;i++)
for(j=0;j<ddy+1;j++){
x=p2.x+dx*i;
y=p2.y+j*dy;
Z z=xytoz(x,y);
z.pot=t==1?40: -40;
setPot(z);
}
}else{
dy=dy/ddy;
if(ddx>0) dx=dx/ddx;

for(i=1;i<ddy;i++)
for(j=0;j<ddx+1;j++){

x=p2.x+j*dx;
y=p2.y+dy*i;
Z z=xytoz(x,y);
z.pot=t==1?40: -40;
setPot(z);
}

}
}
/**
 * Picks an orientation from the edge the point lies on, testing y=1 first so the corner (1,1)
 * counts as row 1. It reads an 8-long, 4-deep window into pat, and when henVal finds a code, it
 * fills the path between the two connection points and merges their F objects. Interior points
 * return -1.
 */
int henPatternConnect(int x,int y ){
int hen=0;

if(y==1) hen=0;else
if(x==GobanSize) hen=1;else
if(x==1) hen=3;else
if(y==GobanSize) hen=2; else return -1;

int dx1=dx1table[hen];
int dx2=dx2table[hen];
int dy1=dy1table[hen];
int dy2=dy2table[hen];
pat.Reset(x,y);
for(int h=0;h<8;h++)
for(int d=0;d<4;d++){
pat.SetPoint(GetC(x+dx1*h+dx2*d,y+dy1*h+dy2*d));
}
int patcode=pat.henVal(hen);
if(patcode>0){

Point p1=pat.GetConnect1();
Point p2=pat.GetConnect2();
setConnectPath(p1,p2,GetC(p1.x,p1.y));
Z z1=xytoz(p1.x,p1.y);
Z z2=xytoz(p2.x,p2.y);
MergeFamily(ZtoF(z1),ZtoF(z2));
}
return patcode;
}
/**
 * Lets colour t move now whatever the turn. A marker is pushed first: y -1 when t is already to
 * move, or y 0 with a turn flip, which acts as a pass for the other side. On a negative result the
 * marker is popped and teban restored, leaving nothing to undo; any other result must be undone
 * with ForceBack, which removes both records.
 */
int ForcePlay(Point p,int t ){
             int tebanx=teban;
             int y=teban==t?-1:0;
            PlayStack.push(new XYT(0,y,teban,vectorR.size()));step++;
            if(y==0) teban^=3;
            int rc=Play(p.x,p.y);
            if(rc < 0) {
            PlayStack.pop();step --;
            teban=tebanx;
            } 
     return rc;
}
 
/**
 * When the R at p has at most one liberty, its owner plays on the first listed liberty; returns
 * true if that move is legal, and the move stays on the board.
 */
boolean ForceTugi(Point p){
 R r=ZtoR(p);
 if(r.t==0) return false;
  if(r.GetLiberty()>1) return false;
  Point p1=r.GetZLiberty(0);
  if( ForcePlay(p1,r.t)<0) return false;return true;
 

}
/**
 * Back undoes the move itself, then the marker is popped by hand and teban flipped back when
 * ForcePlay had flipped it.
 */
void ForceBack(){
Back();
XYT lastmove=(XYT)PlayStack.pop();
if(lastmove.y==0) teban^=3;
step--;
}
int GetLiberty(Point p){
Z z=xytoz(p.x,p.y);
    R r=ZtoR(z);
    return r.GetLiberty();
}

/**
 * Tries a Black stone at p and then a White one. A colour counts as weak when its stone ends with
 * one liberty, or with two and canSichoCapture says it falls. Returns 1 for Black weak, 2 for
 * White, 3 for both and 0 for neither; it also returns 0 when z.a is 2, and an illegal try leaves
 * that colour at 0.
 */
int IsDMZ(Point p){
Z z;
z=xytoz(p.x,p.y);
if(z.a==2) return 0;
int rc=ForcePlay(p,1);
int d1=0;
if(rc>=0){
  d1=GetLiberty(p);
  if(d1==2)
  if(canSichoCapture(p)) d1=1;
  ForceBack();
}
int d2=0;
rc=ForcePlay(p,2);
if(rc>=0){
   d2=GetLiberty(p);
   if(d2==2)
   if(canSichoCapture(p)) d2=1;
   ForceBack();
}
if(d1==1 && d2==1) return 3;
if(d1==1) return 1;
if(d2==1) return 2;
return 0;
}

/**
 * Appends each distinct R of the other colour touching r to rlist and returns rlist's size, which
 * includes any entries rlist already held.
 */
int mawariRun(R r,Vector rlist ){
int myt=r.t;
int t2=3-myt;
for(int i=0;i<r.vectorz.size();i++){
   Point p=(Point)r.vectorz.elementAt(i);
   Z z=xytoz(p.x,p.y);
    for(int j=0;j<z.a;j++){
    Z z1=xytoz(z.px[j],z.py[j]);
    int c=z1.c;
    if(c==t2){
      R r1=ZtoR(z1);
        if(rlist.indexOf(r1)<0) rlist.addElement(r1);
    }
    
    }
     
}
return rlist.size();
}int mawarituyosa(R r,Vector pool){
    // For mawarituyosa, the single liberty of every surrounding opponent R in atari goes into pool
    // as a capture the defender can try; the return value is always 0.
    int i;
     Vector rlist=new Vector(10,10);
     int n=mawariRun(r,rlist);
     for(i=0;i<n;i++){
         R r1=(R)rlist.elementAt(i);
         if(r1.GetLiberty()==1)
           pool.addElement(r1.GetZLiberty(0));
     }

     return 0;
}

boolean canSichoEscape(Point p ){
return false;
}
/**
 * Ladder reading for the R at p: true when it has fewer than two liberties, or when the attacker
 * can catch it by successive ataris. If its owner is to move, a pass gives the attacker the move,
 * and more than two liberties gives false. Every move played, the pass included, is wound back to
 * the starting step.
 */
public boolean canSichoCapture(Point p){


R r=ZtoR(p);
  if(r.GetLiberty()<2) return true;

int savestep=step;
if(teban ==r.t )
Pass();
boolean brc;
if(r.GetLiberty()>2)
{brc= false;
}else {
   Vector ataripool=new Vector(50);
   mawarituyosa(r,ataripool);

  brc=canSichoAttack(0,p,ataripool);
}

while(step>savestep){
     Back();
}


return brc;
}

/**
 * Defender's turn with the R in atari: tries extending on its liberty and every capture in pool.
 * Reaching two liberties hands over to canSichoAttack, and more than two counts as an escape.
 * After an extension, attacker R objects now in atari add their liberties to pool for deeper
 * levels, and these are trimmed afterwards. Depth above 50 counts as an escape.
 */
private  boolean canSichoDefense(int level  ,Point p,Vector pool ){

if(level >50) return true;
R r=ZtoR(p);
pool.addElement(r.GetZLiberty(0));
 int temp=pool.size();
 boolean brc=false;
 for(int i=0;i<temp;i++){
 Point p1=(Point)pool.elementAt(i);
     int  rc=Play(p1);
     if(debugmode || debugLevel==3) {
              SZ(p1);
              System.out.println(" sicho defense Play="+rc+" teban="+teban+" step="+step);
     }
     if(rc<0  ) continue;
     r=ZtoR(p);
  if(r.GetLiberty()==2 ){
   
     int saven=pool.size();
     int t2=3-r.t;
     
     if(ZtoR(p1).id==ZtoR(p).id){
         Z z1=xytoz(p1.x,p1.y);
     for(int j=0;j<z1.a;j++){
        R r2=ZtoR(xytoz(z1.px[j],z1.py[j]));
        int d2=r2.GetLiberty();
        if(debugmode  || debugLevel==3)
              System.out.println("t2="+t2+" r2.t="+r2.t+" atari d2="+d2) ;
      
        if(r2.t==t2){
             if(d2==1){
              Point p3=r2.GetZLiberty(0);
              if(pool.contains(p3)==false)
              pool.addElement(p3);
             }
        }
        }
     }
     // The tried point leaves pool during the recursion and returns to the same index, so the loop
     // here sees pool unchanged.
     pool.removeElementAt(i);
     brc=!canSichoAttack(level+1,p,pool);
     pool.insertElementAt(p1,i);
     while(pool.size()>saven) pool.removeElementAt(saven);
  }
  if(r.GetLiberty()>2) brc=true;
   Back();
  if(brc) return brc;
  }

return brc;
}
/**
 * Attacker's turn with the R on two liberties: tries atari on each. If the attacking stone is
 * itself in atari, its liberty joins pool as a capture for the defender. Returns true as soon as
 * one atari leaves the defence failing; depth above 60 gives false.
 */
private boolean canSichoAttack(int level,Point p,Vector pool ){
if(level>60) return false;
R r=ZtoR(p);

boolean brc=false;
Point p1=r.GetZLiberty(0);
Point p2=r.GetZLiberty(1);
int i=0; 
for(;i<2;i++,p1=p2){
   int rc=Play(p1);
   if(debugmode || debugLevel==3) {
              SZ(p1);
              System.out.println(" sicho attack Play rc="+rc+" teban="+teban+" step="+step);
   }
   if(rc<0) continue;
   int temp=0;   
    R r1 =ZtoR(p1) ;
      if(r1.GetLiberty()==1){
      pool.addElement(r1.GetZLiberty(0));
      temp=pool.size();
   }
   int sw=pool.indexOf(p1);
   if(sw>=0) pool.removeElementAt(sw);
   brc=canSichoDefense(level+1,p,pool) ;
   if(sw>=0)pool.insertElementAt(p1,sw);
   if(temp>0) pool.removeElementAt(temp-1);
   Back();
   // A failed first atari moves on to the second liberty; after a failed second one the loop ends
   // and false is returned.
   if(brc && i==0) continue;
   if(!brc) return true;
    
}
return false;
}








/**
 * Adds potentialval at (x,y) unless the point is off the board, shadowed in map, or G_FIX. map is
 * a 15x15 window whose [0][0] is (startx,starty). A stone takes no potential; instead it marks the
 * three points beyond it in direction (dx,dy), so larger rings skip the area behind it. On ring 1,
 * a held value of magnitude Z.HELD or more is reset to 0 before the add.
 */
void addRingPotential(int x,int y,int[][] map,int dx,int dy,int radius){
if(x<1 || x>GobanSize || y <1 || y>GobanSize ) return;
Z z= xytoz(x,y);

if(map[x-startx][y-starty]>0) return;

if( (z.g&G_FIX)>0 ) return;

if(z.c>0) {
      map[x-startx+dx][y-starty+dy]=1;
      map[x-startx][y-starty+dy]=1;
      map[x-startx+dx][y-starty]=1;
      return ;
    }
    
  if(radius < 2 && abs(z.pot)>=Z.HELD){

         z.pot=0;
         }
z.pot+=potentialval;
setPot(z); 
}


 /**
  * Returns G_TERITORY when a point with nonzero potential has no neighbour working against that
  * side: empty neighbours must not pass isprotectedby for the other colour, and stones must be the
  * same colour or carry G_DEATH. When z.key is 2, the fourth neighbour slot reads z.conjugate()
  * instead.
  */
 public int teritorySetG1(Point p){
 int j;
 int gc=0;
Z z=xytoz(p.x,p.y);
int  pot2=z.pot;

if(pot2>0) gc=1;
if(pot2<0) gc=2;
if(gc==0) return 0;
int n=z.a;
if(z.key==2)n++;
for(j=0;j<z.a;j++){
Z z1=xytoz(z.px[j],z.py[j]);
if(z.key==2 && j==3)
   z1=z.conjugate();
int c1=z1.c;
if(c1==0){
if(z1.isprotectedby(3-gc)) return 0;
}else
if(c1 !=gc && (z1.g&G_DEATH)==0  ) {
 return 0;
}
}
return G_TERITORY;
}
boolean  testg(Point p,int testbit){
Z z=xytoz(p.x,p.y);
return (z.g&testbit)==testbit;
}
/**
 * For an empty point not yet territory or fixed, collects the potential signs of the empty
 * neighbours flagged territory. Only a single side yields G_DOOR plus that colour. Example:
 * neighbour potentials 5 and 12 give G_DOOR+1, and adding one of -3 gives 0.
 */
private int doorSetG2(Point p){
 int j;

 int gc=0;
Z z=xytoz(p.x,p.y);
int  pot2=z.pot;
int g0=z.g;
int c=z.c;
if((g0&(G_TERITORY|G_FIX))>0) return 0;
if(c>0) return 0;
 int pot1;
gc=0;

for(j=0;j<z.a;j++){
Z z1=xytoz(z.px[j],z.py[j]);
int c1=z1.c;
if(c1>0) continue;
int g1=z1.g;
if((g1&G_TERITORY)!=0)  {

pot1=z1.pot;
if(pot1>0) gc|=1;
if(pot1<0) gc|=2;
if(pot1==0) gc|=4;
}
}
if(gc==1 ||gc==2)
return G_DOOR+gc;

return 0;
}

/**
 * Clears G_TERITORY when any neighbour's colour (c for a stone, GCC for an empty point) is nonzero
 * and differs from this point's GC side; the return value is always 0.
 */
private  int dameSetG3(Point p){

Z z=xytoz(p.x,p.y);
int doorc=0;
int xinner=0;
int myc=this.GC(p),gc=z.g;
for(int j=0;j<z.a;j++){
Z z1=xytoz(z.px[j],z.py[j]);
 int  c1=z1.c;
 int tc;
 if(c1>0) tc=c1;else
    tc=z1.GCC();
 if(tc>0 && myc!=tc) doorc++;
 
 }
 
 if(doorc>0)
 {z.g&=~G_TERITORY;
 setG(z);
 }
   
  
return 0;
}


public void addpotential(Point p,int v){
Z z=xytoz(p.x,p.y);
z.pot+=v;
setPot(z);
}
/**
 * Claims an empty dame point of potential magnitude below 250 for colour t&3 by setting its
 * potential to +105 or -105. Values of t above 4 carry flags from CalculationAllXY case 9; with
 * them, and with zeye not territory, the point also gets a yose element and t written into its g
 * colour bits. Returns true only when the point was claimed.
 */
boolean dma(int x,int y,int t){
int tWithFlags=t;
t&=3;
Z z=xytoz(x,y);

if(z==null) return false;
if(z.c>0) return false;
 if(abs(z.pot)>= 250) return false;
if((z.g&G_DAME)>0 &&  abs(z.pot)<300){
 
if(tWithFlags>4 && !this.testg(zeye,G_TERITORY))
{
z.nadcode=15002;
int yosetype=analysysYose(z,t);
z.yose=makeYoseElement(t,new Point(x,y),yosetype);
z.g&=~3;
z.g|=t;
z.setGPH();
}
z.pot=t==1?105: -105;
setPot(z);
return true;
}
return false;
}
/**
 * Sums r1.n over the neighbours of colour t whose R has exactly two liberties, caps the sum at 3
 * and adds it to 15002. Example: one such R with n=2 gives 15004; an R touched twice is counted
 * twice.
 */
int analysysYose(Z z,int t){
R r1;
Z z1;
int atari=0;
   for(int j=0;j<z.a;j++){
       z1=z.getNeighbourZ(j);
       if(z1.c==t){
         r1=ZtoR(z1);
         if(r1.GetLiberty()==2) atari+=r1.n;
       }
       
   }
if(atari>2) atari=3;
return 15002+atari;
}

/**
 * Calls dma on all eight surrounding points and records the centre in zeye for it.
 */
void dmaAll(int x,int y,int t){
zeye=new Point(x,y);

   dma(x+1,y,t);
   dma(x-1,y,t);
   dma(x,y+1,t);
   dma(x,y-1,t);
   dma(x+1,y+1,t);
  
 
   dma(x-1,y-1,t);
   dma(x+1,y-1,t);
   dma(x-1,y+1,t);

}
/**
 * The first neighbour that is neither colour t nor unflagged decides: empty territory gives true
 * and an opponent stone flagged territory gives false.
 */
boolean trueDoor(Z z,int t){
Z z1;
for(int j=0;j<z.a;j++){
            z1=xytoz(z.px[j],z.py[j]);
           if(z1.c ==t) continue;
           if(z1.c==0)
              if((z1.g &G_TERITORY)>0)
            return true;
           if(z1.c==3-t)
               if((z1.g &G_TERITORY)>0) return false;
}
return false;
}


/**
 * Runs one numbered pass over all 361 points; the passes share g, pot and nadcode, so each depends
 * on the ones before it, in the order Xpotential calls them. A continue inside the switch just
 * moves on to the next point.
 */
public void CalculationAllXY(int n){
snap(n);
int c;
for(int x=1;x<=GobanSize;x++)
         for(int y=1;y<=GobanSize;y++){
                  Z z=xytoz(x,y);
                   c=z.c;
                  Point p=new Point(x,y);
                  R r=ZtoR(z);
               switch(n){
                  case 0:
                        // Stones get g equal to their colour, which drops every flag on them;
                        // empty points keep g for later passes, and every potential is zeroed.
                        if(c>0) {  z.g=c;setG(z); } 
                        z.pot=0;
                        setPot(z);
                        break;case 1:
                       if(c>0) PotentialUpdate(x,y,1);
                        break;
                  // Passes 2 and 3 touch only PublicSea points, which CreateFamilyAll flagged
                  // G_PUBBUSY.
                  case 2:  if(testg(p,G_PUBBUSY)){
                              z.g|=teritorySetG1(p);
                              setG(z);
                           
                             }
                              break;
                    case 3: if(testg(p,G_PUBBUSY)){
                              z.g|=doorSetG2(p);
                              setG(z);
                       } 
                                    break;
                   // Territory that is not fixed is checked against opposing neighbours by
                   // dameSetG3.
                   case 4:
                                  if(testg(p,G_FIX))
                                        continue;
                                  if(testg(p,G_TERITORY)){
                                       dameSetG3(p);
                                       }
                                       break;
                   
                    case 5: if(testg( p, G_TERITORY+G_PUBBUSY))
                                   getEyeArea(x,y,0);
                            break;
                            
                    // Only empty points are tested for connection patterns and for hairenai.
                    case 6:
                          if(c>0) break;
                             PatternConnect(x,y);
                             henPatternConnect(x,y);
                             hairenai(p);

                               break;
                    // A door with an empty neighbour that is territory without G_FALSE, or with a
                    // G_DEATH stone next to it, becomes a yose door in vectorDoor; any other door
                    // turns into dame.
                    case 7:
                            if((z.g&(G_DOOR))>0){
                            int sw=0;
                              for(int j=0;j<z.a;j++){
                             Z z1=z.getNeighbourZ(j);
							 if(z1.c  == 0) {
							  if((z1.g &(G_FALSE+G_TERITORY))==G_TERITORY) sw++; 
							  }
							 if(z1.c>0)
							   if((z1.g&G_DEATH)>0) {
							     sw++; 
							     
							     
							     }
							     
							 }
							 if(sw==0) {
							 z.g|=G_DAME;setG(z);
							 
							 }else{
							  XYA xya=new XYA(x,y,GC(p));
							  z.nadcode=15006;
							  vectorDoor.addElement(xya);
							 }
							}
                        break;
                    // Reached through MarkDameList. A dame where IsDMZ shows a weak stone for the
                    // side its potential favours has its potential sign flipped, and every
                    // non-territory dame joins vectorDame.
                    case 8: if((z.g&G_TERITORY)>0) 
                              continue;
                           if((z.g&G_DAME) >0){
                           
                              int t=GC(p);
                              if(t>0)
                                 if(IsDMZ(p)==t) {
                                   z.pot=-z.pot;
                                   setPot(z);
                                 } 
                                 XYA xya=new XYA(x,y,GC(p));
                               vectorDame.addElement(xya) ;               
                               
                              }
                              break;
                              
                  case 9: 
                           {int t=0; int nadcode=0;int nd=0;
                            if(z.c>0) {
                             break; }
                            // A point flagged for teire in a family whose status is teire gets
                            // G_FALSE.
                            if(z.falseEyeForce ==TEIRE && ZtoF(z).stat==TEIRE){
                                z.g|=G_FALSE;
                                setG(z);
                            }
                            if((z.g&G_TERITORY)==0) continue;
                            // By NADcode's packing, 4 is door 1, 32 is kakeme 2, 36 is both, 40 is
                            // kakeme 2 with door 2, 64 is kakeme 4 and 72 is kakeme 4 with door 2.
                            // t becomes a colour, with +4 for codes 0 and 32 and +8 while the
                            // point is still territory, which chokeEye may have cleared; dma reads
                            // the low two bits as the colour and the rest as flags. Codes 4 and 72
                            // leave t at 0, so no dmaAll follows.
                            switch(z.nadcode){
                                                 case 0: case 32:
                                                   t=z.GC()+4;chokeEye(p,z.GC(),true);
                                                   break;  
                                                 case 4:
                                                    chokeEye(p,z.GC(),true); break;   
                                                 case 36:
                                                     destroyEye(p);
                                                     t=3-z.GC();
                                                     break;
                                                 case 40:
                                                     t=z.GC()^3;
                                                     break;
                                                case 64:t=z.GC();
                                                             break;
                                                case 72:
                                                    destroyEye(p);break;
                                            		}  
                           if(t==0) continue;
                           if(testg(p,G_TERITORY)){
                           t+=8;
                           }
                           
   
                           dmaAll(x,y,t);
                           if(nd >0 && nadcode>0){
                                 yoseTeban^=3;
                           }
                           
                           }
                               break;
                 // This pass acts only on points with a negative c.
                 case 10:if(z.c>=0) continue;
                            if((z.g&G_TERITORY) ==0) continue;
                           int t=z.GC();
                           for(int j=0;j<z.a;j++){
                           Z z1=xytoz(z.px[j],z.py[j]);
                           if(z1.c>0) continue;
                           if(( z1.g&G_TERITORY) >0){
                           if(z1.GC()==3-t){
                           z.g|=G_DOOR;
                           z.g&=~G_TERITORY;
                           z1.g|=G_DOOR;
                           z1.g&=~G_TERITORY;
                           setG(z);setG(z1);
                                }
                              }
                            }
                    break;
                 case 11:
                     z.g&=~G_PAINT;
                     setG(z);
                    break;
                 // Empty points that are not private store the colour bits from miaiRenrakuSpot.
                 case 12:
                     if(c==0 && (z.g &G_PRIVATE)==0){
                        int i=miaiRenrakuSpot(p);
                        goban[z.index].miaiRenraku=i;
                     }
                     break;case 13:
                     if(z.c>0) continue;
                     if(  (z.g&(G_DAME))>0)
                         markConnectYose(p);
                     break;
                  
                    
                    
                 

                 }
             }
}
	/**
	 * Turns an eye point into dame by setting G_DAME and G_DOOR, unless it is already private.
	 */
	void destroyEye(Point p){
    
    if(testg(p,G_PRIVATE)) return;
     Z z=xytoz(p.x,p.y);
     z.g|=G_DOOR|G_DAME; 
      setG(z);
 }
/**
 * Scores the area v for colour t. Areas of more than 9 points return 8, with every point stamped
 * 4095. Otherwise each point gets an NADcode, and up to 12 codes other than 5, 8, 12, 13 and 0x10d
 * go into enad for eye.Search, reordered first when isStringEye allows. The result is split into
 * eval=evalx%10 and mode=evalx/10; modes 8, 2 and 1 OR in 0x80, 0x100 and 0x200, and mode 9 gives
 * UNKNOWN. Example: evalx 82 returns 0x82.
 */
int  getEyeValue(Vector v,int t){
   pdoor=null;
              int Flag41=0;
                int nakadecount=0;
                int kakemeuncertain=0;
                int doorcount=0;
                int mcount=0;int ii=0;
                int arm1count=0,arm2count=0,arm34count=0;
                int corner11=0; int x4xcount=0;
                int e41=0,e42=0;
                nakadestones=0;
                Vector zstringeye=new Vector(12);
                CornerWeight=0; int ExtCornerWeight=0;
      int n=v.size();
      if(n>9){  
              for(int i=0;i<n;i++){
              Point p=(Point)v.elementAt(i);
              Z z=xytoz(p.x,p.y);
              z.nadcode=4095; z.setGPH();
              }
          return 8;
      } 
    Z z=null;Point p45=null;
    for(int i=0;i<n;i++){
    Point p=(Point)v.elementAt(i);
    zstringeye.addElement(p);
    z=xytoz(p.x,p.y);
    int c=z.c;
    if(c>0)
        nakadecount++;
       // CornerWeight sums a weight per point by z.key, with stones weighing more than empty
       // points; two empty key-2 points and one empty key-3 point give 1+1+16=18, the value tested
       // with estat 1261.
       if(z.key==3)
        CornerWeight+=c>0?32:16;
        if(z.key==2)
        CornerWeight+=c>0?4:1;
        if(z.key==8)
        CornerWeight+=c>0?256:128;
  
    short nad=this.NADcode(p,t);
    if((nad&0xf0)==0x40) x4xcount++;
    if(nad==0x41 || nad==0x141 ) e41++;
    if(nad==0x42) e42++;
    if(nad==0x45) p45=p;
    if( ii>=12 || nad == 13 || nad == 12 || nad==8 || nad==5 || nad==0x10d ) continue;
    enad[ii++]=nad;
    int arm=nad&3;
    if(arm==1) arm1count++;
    if(arm==3 )arm34count++;
    if(arm==4) arm34count++;
    if(debugmode || debugLevel==1) {
    Pattern.HD(nad);SZ(p);
    }
    this.goban[z.index].nadcode=nad;
     }
nakadestones=nakadecount;
int nstrng=ii;
 
if(nstrng==0) { return 0;
 }

  boolean sortinhibit=arm1count==2 && arm34count==0;
         sortinhibit=sortinhibit 
            && isStringEye(zstringeye);

 int evalx=eye.Search( sortinhibit, nstrng, enad);
 int estat=eye.getStat();
 if(debugmode || debugLevel==1) {
     System.out.println(" search e="+evalx+" stat="+estat+" size="+nstrng);
 }

  // When the search fails, fixed limits on the counts of 0x41, 0x42 and 0x4x codes, stones and
  // area size give 8 or 4, and anything else gives UNKNOWN.
  if(evalx<0){
if(e41> 0 && nstrng>6) return 8;
if(nakadecount>2 && nstrng>6) return 8;
if(e41>1 && nstrng >5) return 8;
if(e41>0 && e42>2) return 8;
if(x4xcount>1) return 4;
return UNKNOWN;

  }

// An estat above 1000 is stored as yose on every point of the area.
if(estat>1000)
       for(int i=0;i<n;i++){
              Point p=(Point)v.elementAt(i);
              z=xytoz(p.x,p.y);
             z.yose=estat;
              z.setGPH();
    }
                int  eval=evalx%10;
                int    emode=evalx/10;
if(emode==9) return UNKNOWN;

if(emode==8) eval |=0x80;

if(emode==1) eval |=0x200;

 // evalx 88 (mode 8, eval 8) flags the first point whose nadcode has low three bits equal to 3
 // with falseEyeForce TEIRE; calculateEye then sets the F's stat to TEIRE for an eye sum of 8
 // carrying 0x80.
 if(evalx==88){
  for(int i=0;i<n;i++){
   Point p=(Point)zstringeye.elementAt(i)  ;
   Z zz=xytoz(p.x,p.y);
   if((zz.nadcode&7)==3) {  goban[zz.index].falseEyeForce=TEIRE;break;}}
 } else if(emode==2 ){ eval|=0x100;
  }
 
 if(estat>10000) estat-=10000;
 
 // If the stored door point can be played by t so that a t stone next to the 0x45 point falls to a
 // ladder, the score drops to 0 and the door point's colour is set to the opponent.
 if(estat==1301 && chokeDoor(pdoor,p45,t )  )
  {
    eval=0;z=xytoz(pdoor.x,pdoor.y);z.setGC(3-t);
 
  }
   
  if(estat==1261 && CornerWeight==18 ) return UNKNOWN;
  
  if(estat==1257)
    if(Flag41==2 || Flag41==3) return eval|0x200; else return UNKNOWN;
  
   
  if(estat ==1263)
      {if(CornerWeight==276) return eval|=0x200;
       if(CornerWeight==21) eval+=2;
      }
 if(estat==1262 && Flag41>10) eval+=2;
 
 if(estat==1256 && kakemeuncertain>0) return UNKNOWN;
 
return eval;
}


/**
 * Plays the opponent at p and classifies how it fares. 4 means the move fails or the stones can
 * be captured, 3 means it can be taken back as ko, 2 means the opponent stays, and -1 means the
 * move captured more than one stone. The move is undone before returning.
 */
int Protected(Point p,int t){

t=3-t;
int RC;
Z z=xytoz(p.x,p.y);
int rc2=0;
int hole=1;int rc=ForcePlay(p,t);

if(rc<0) return 4;
R r=ZtoR(p);int dame=r.GetLiberty();
if(rc>1)
if(hole==1) RC=-1;else RC=2;else
if(rc>1) RC=2;else
if(rc==G_ERR_SUISIDE) RC=4;else
if(dame==1 && r.n>1){  RC=4;z.pot=t==2?1000:-1000;
   // A multi-stone R left in atari also gets potential 1000 toward the defender; t was flipped to
   // the attacker, so t 2 gives +1000.
   setPot(z);
}else
if(dame==1 && r.n==1){
// A single stone in atari: the defender tries capturing on its liberty. A failed try, or a
// one-stone capture that leaves the capturer in atari, gives 3; anything else gives 4.
Point p1=r.GetZLiberty(0);

rc2=Play(p1);
R r1=ZtoR(p1);
int d1=r1.GetLiberty();
if(rc2>=0) this.Back();
if(rc2<0) RC= 3;else
if(rc2==1 && d1==1) RC=3; else                                                                   RC=4;
}
  else
if(dame==3 && CornerWeight==148 && z.key==8)                       RC=4;
else if(dame==2){
  // With two liberties the ladder search decides between 4 and 2.
  if(canSichoCapture(p) ) RC=4;else RC=2;
}else
if(rc==G_ERR_KO) RC=3;else  RC= 2;
this.ForceBack();

return RC;
}

/**
 * Rates how easily the R at p falls to t. A two-liberty R gives 4 if it is G_DEATH (or in the
 * CornerWeight case) and 0 otherwise, and a larger R in atari gives 2. For a lone stone whose d is
 * 1, t plays its liberty: ko or a one-stone recapture gives 1, a capture leaving t in atari gives
 * 4, and t's stone joining more than one stone gives 2. Other cases give 0.
 */
int canCapture(Point p,int t){
Z z=xytoz(p.x,p.y);
R r=ZtoR(z);int rc=4;
int dame=r.GetLiberty();
if(dame==3 && CornerWeight==276 && z.key==8)                       rc=4; else
if(dame==2){
  if(testg(p,G_DEATH)) rc=4;
  else
    rc=0;
}  else
if(r.n>1 && dame==1){
rc=2;
}else
if(r.n==1 && r.d==1){
Point p2=r.GetZLiberty(0);
rc=4;
int temp=ForcePlay(p2,t);
R r2=ZtoR(p2);
int n2= r2.n;int d2=r2.GetLiberty();
if(temp>=0) ForceBack();
if(temp ==G_ERR_KO) rc=1; else
if(temp==0 && d2==1) rc=4; else
if(n2==1 && d2==1) rc=1; else
   
if(n2>1) rc= 2;
}else{
rc=0;
}
return rc;
}
/**
 * Judges the diagonal p2 of an eye point for colour t, between the orthogonal neighbours p1 and
 * p3. An opponent stone on p1 or p3, or t's own stone on p2, gives 4. An empty diagonal defers to
 * Protected, except that with z2.a 3 and one side empty while the other is occupied it gives 4; an
 * opponent stone on p2 defers to canCapture, with two further cases forced to 4.
 */
int MawariFalse(int t,Point p1,Point p2,Point p3){
  Z z1=xytoz(p1.x,p1.y);
  Z z2=xytoz(p2.x,p2.y);
  Z z3=xytoz(p3.x,p3.y);
int c3=xytoz(p3.x,p3.y).c;
int c2=xytoz(p2.x,p2.y).c&3;
int c1=xytoz(p1.x,p1.y).c;
int g2=xytoz(p2.x,p2.y).g;
if(c1==3-t ||c3 ==3-t) return 4;
     if(c2==t) return 4;else
   if(c2==0){
           if(z2.a==3){
           if(c1==0 && c3>0) return 4;
           if(c3==0 && c1>0)return 4;
           }

        return Protected(p2,t);
 }  else {
    int rc=canCapture(p2,t);
    R r1=ZtoR(p1); R r2=ZtoR(p2);R r3=ZtoR(p3);
    if(z3.key ==2 && z1.key==2 && (c1==0 || c3==0) && r2.n==1) return 4;

    int d2=r2.GetLiberty();int d1=r1.GetLiberty();int d3=r3.GetLiberty();
    if(z1.key+z3.key==2 && CornerWeight==17 && d2 <3)            return 4;
   
    return rc;
}
}

/**
 * Small state machine around currentMiai: request 0 resets the counter, 1 with a point starts a
 * Miai for that eye point and 1 with null calls eyeFix, 2 adds a point, and 3 sets potentials +106
 * and -106 on its two points when its type is 12.
 */
void markHot(int req, Z z){
if(req==1 && markHotCount >8) return;
switch(req){
case 0: markHotCount=0; break;
case 1:
  if(z==null) {currentMiai.eyeFix();
  break;
  }
  currentMiai=new Miai(new Point(z.x,z.y));
  break;
 case 2:
  currentMiai.setP(new Point(z.x,z.y));
  break;
 case 3:
   if(currentMiai==null) return;
   if(currentMiai.type==12) {
       Point p=currentMiai.p1; Z z1=xytoz(p.x,p.y);z1.pot=106;setPot(z1);
       p=currentMiai.p2; z1=xytoz(p.x,p.y);z1.pot=-106;setPot(z1);
       System.out.println("Miaicase 3");
   }
   break;

}

}
/**
 * Builds a code for one eye point from four sectors, each an orthogonal neighbour p1, the diagonal
 * p2 and the next orthogonal p3 from the xy table. An orthogonal neighbour that is empty or an
 * opponent stone counts toward arm when flagged territory and toward door otherwise, and
 * MawariFalse scores each diagonal into kake. The code packs nakade<<8, arm, door<<2 and
 * kakeme<<4. Example: an empty point with two territory arms, one door and kakeme 0 gives 2+4=6.
 */
short NADcode( Point p,int t){
Z z=xytoz(p.x,p.y);
this.markHot(1,z); ;
int c=z.c;int nakade=c>0?1:0;
int arm=0;int x,y;
int j2;int door=0;int kx,j,kake=0,kakeme=0;
x=p.x;y=p.y;int doorsw=0;
int j1,j3,kk;
kx=0;int kakesum=0;Z z1,z2,z3;

for( j=0;j<4;j++){
j1=j*2;j2=j*2+1;j3=j*2+2;
Point p1= new Point(x+xy[j1][0],y+xy[j1][1]);             //周辺の座標
Point p2= new Point(x+xy[j2][0],y+xy[j2][1]);
Point p3= new Point(x+xy[j3][0],y+xy[j3][1]);
   z1=xytoz(p1.x,p1.y);
   z2=xytoz(p2.x,p2.y);
   z3=xytoz(p3.x,p3.y);

int c2=z2.c;
int c1=z1.c;
int g1=z1.g;
if(z1.c>3) continue;

if(c1 >0 && c1 !=t){

if((g1&(G_TERITORY))>0)  arm++;
else door++;
}else
if(c1==0){
if((g1&(G_TERITORY))>0)  arm++;
else { door++;pdoor=p1; }
                }
if(c2>3) continue;

if(c2==0) kakesum++;
kk=MawariFalse(t,p1,p2,p3);
if(kk ==2 || kk==-1) {
  markHot(2,z2);
}
if(kk <0) kx=1; else kake+=kk;

}

// kake is clamped to a range that depends on z.a and then offset: with z.a 4, kake 10 gives kakeme
// 2; with z.a 3, kake 2 is raised to 4 and gives 0.
switch(z.a){
case 2: if(kake>4) kake=4;
         kakeme=kake;
         break;
case 3: if(kake<4) kake=4;
       kakeme=kake-4;
       break;
case 4: if(kake<8) kake=8;
        if(kake>12) kake=12;
        kakeme=kake-8;
        break;
}
if(doorsw>0){
door=3;kakeme=0;
}

// A negative MawariFalse result, recorded in kx, cancels a kakeme below 4.
if(kakeme<4 && kx>0) kakeme=0;
markHot(1,null);
z.nadcode=(short)((nakade<<8)+arm+(door<<2)+(kakeme<<4));
goban[z.index].nadcode=z.nadcode;
return z.nadcode;
}
/**
 * Empties every playing point, and with n 1 also clears g and pot; vectorR, PlayStack and hash are
 * left as they are.
 */
public void ClearBoard(int n){
           for(int x=1;x<=GobanSize;x++)     
         for(int y=1;y<=GobanSize;y++){
         Z z=xytoz(x,y);
          goban[z.index].c=0;
         switch(n){
         case 1: 
                   z.g=0;
                   z.pot=0;
                   setG(z);setPot(z);
                   break;
                    
                   }
         }
}
/**
 * The eight neighbours in rotating order starting at (1,0), with the first two repeated at the end
 * so that index j*2+2 stays in range when NADcode reads three consecutive entries per sector.
 */
public static final int[][] xy=
{{1,0},{1,-1},{0,-1},{-1,-1},{-1,0},{-1,1},{0,1},{1,1},{1,0},{1,-1}} ;

/**
 * Undo record for one PlayStack entry. (x,y) is the move, (0,0) a pass, and y -1 a ForcePlay
 * marker that needed no turn change. tori, torix and toriy hold the capture count and the last
 * captured R's pz for the ko test; oldrindex is the point's previous indexR, currentRsize the
 * vectorR size to cut back to, and runindex the four neighbours' R ids.
 */
class XYT{
public int x;
public int y;
public int t;
public int tori;
public int torix;
public int toriy;
public int oldrindex;
 public int currentRsize;
long hash;
public int[] runindex;
public  XYT(int x,int y,int t,int rr){
this.x=x; this.y=y;this.t=t;currentRsize=rr;
runindex=new int[4];
tori=0;torix=0;toriy=0;

}
}
/**
 * A point with a colour, queued in vectorDoor and vectorDame.
 */
class XYA{
public XYA(int x,int y,int t){
this.x=x;this.y=y;this.t=t;
}
public int x,y,t;
}

/**
 * setP fills p1 and then p2, and every call, including ones beyond the second, increments type.
 */
class Miai{
Point peye;
Point p1;
Point p2;
public int type;
public Miai(Point peye){
this.peye=peye;
p1=null;p2=null;
type=0;
}
public void eyeFix(){
}
public void setP(Point p){
type++;
if(p1==null) p1=p;else
if(p2==null) p2=p;
}
}


private R deadR;
F kakusi;
Point atariPoint;

/**
 * Spreads influence from the stone at (x,y) in diamond rings at Manhattan distance 1 to 5 with
 * values 64, 32, 16, 8 and 4, negated for White when modesw is 1 and for Black when it is -1. Each
 * ring starts at y+radius and walks its four edges, passing each quadrant's outward direction to
 * addRingPotential for shadowing. Example: a Black stone at (10,10) adds 64 at (10,11) and 8 at
 * (12,12).
 */
void PotentialUpdate(int x,int y,int modesw ){
Z z= xytoz(x,y);
int c=z.c;

int[] potradius=new int[]{64,32,16,8,4,2,1};
// startx and starty put the stone at index (6,6) of zmap.
startx=x-6;starty=y-6;parmmode=modesw;

int[][] zmap=new int[6+9][6+9];
int i,j;
for(i=0;i<6+9;i++)
   for(j=0;j<6+9;j++) zmap[i][j]=0;

for(int radius=1;radius<6;radius++){
y++;

potentialval=potradius[radius-1];
if(modesw==1 && c==2) potentialval =-potentialval;
if(modesw==-1 && c==1) potentialval =-potentialval;
for(i=0;i<radius;i++){
    addRingPotential(x++,y--,zmap,1,1,radius);
}
for(i=0;i<radius;i++){
addRingPotential(x--,y--,zmap,1,-1,radius);
}
for(i=0;i<radius;i++){
addRingPotential(x--,y++,zmap,-1,-1,radius);
}
for(i=0;i<radius;i++){
addRingPotential(x++,y++,zmap,-1,1,radius);
}
         
     }
}
/**
 * Scores eyes for every Black F and then every White F that has not been merged away.
 */
void FamilyEye(){
FamilyEye1(vectorF1);
FamilyEye1(vectorF2);

}
 void FamilyEye1(Vector vv){
F f;
    for(int i=0;i<vv.size();i++){
    	
     f=(F)vv.elementAt(i);
       if(activeFchain[f.id]==0)
       this.calculateEye(f);
       
       }
}

/**
 * Overwrites g, not ORs it, for every point of every R in the F.
 */
public void markGflag(F f,int flag){
for(int i=0;i<f.vectorRun.size();i++){
R r=(R)f.vectorRun.elementAt(i);
for(int j=0;j<r.vectorz.size();j++){
Point p=(Point)r.vectorz.elementAt(j);
Z z=xytoz(p.x,p.y);
z.g=flag;setG(z);
}
}
}
/**
 * Families whose semeai result is Semeai.SEKI are both marked seki. With req 1 their stones also
 * get G_SEKI.
 */
void SekiFix(int req){
for(int i=0;i<vsemeai.size();i++){
SEM s=(SEM)vsemeai.elementAt(i);
if(s.rc==Semeai.SEKI){
F f=getFfromID(s.fid1);f.a=F_SEKI;
    updateF(f);
    if(req==1) markGflag(f,G_SEKI);
    f=getFfromID(s.fid2);f.a=F_SEKI;
    updateF(f);
    if(req==1) markGflag(f,G_SEKI);

}
}
}
 /**
  * Alternates familyMap, which recomputes the semeai results, with resolving the smallest unstable
  * dead F through Torikomi.XTorikomi: at most 35 rounds, then SekiFix(0) and at most 30 more
  * rounds, and finally SekiFix(1) with marks on the stones and MarkSekiDame. getUnstable sets
  * kakusi, which GetUnstableFamily returns.
  */
 void markDeath(){
Torikomi k=new Torikomi(this);
 boolean SekiPhase=false;
 int mrc=0;
 int fc=0;
  familyMap();

 while(true){
    	 if(!getUnstable()) break;
     F f=GetUnstableFamily();
     if(++fc>35) break;
    if(debugmode ||  debugLevel==9) Trace("torikomifif=",f.id);
    
     k.XTorikomi(f);
    familyMap();
  }
  SekiFix(0);
  familyMap();
   fc=0;
  while(getUnstable() ){
  if(++fc>30) break;
  F f=GetUnstableFamily();
   
   k.XTorikomi(f);
   familyMap();
  }
 
  SekiFix(1);
    MarkSekiDame();
}

/**
 * Fills every empty neighbour of each listed dame with that dame's colour; the moves stay on the
 * board until Teire winds back.
 */
void appendDame(){
for(int i=0;i<vectorDame.size();i++){
XYA xya=(XYA)vectorDame.elementAt(i);
Z z=xytoz(xya.x,xya.y);
for(int j=0;j<z.a;j++){
Z z1=z.getNeighbourZ(j);
if(z1.c>0) continue;
ForcePlay(new Point(z1.x,z1.y),xya.t);
}
}
}

/**
 * Plays out doors and dame to find points that need an answering move (teire), and marks them with
 * G_FALSE. Every move is undone at the end by winding step back to its start.
 */
void Teire(){
int rc;int rc1;
int savestep=step;
XYA xya;

if(debugmode || debugLevel==8) Trace(" doorcount=",vectorDoor.size());
for(int i=0;i<vectorDoor.size();i++){
xya=(XYA)vectorDoor.elementAt(i);
Point p=new Point(xya.x,xya.y);
int t=xya.t;
if(debugmode || debugLevel==8) {
 SZ(p);Trace(" doort=",t);
}
// Door moves that capture are undone at once, and the others stay played for the dame pass that
// follows.
rc=ForcePlay(p,t);
if( rc >0) ForceBack();

}
MarkDameList();
if(debugmode || debugLevel==8) Trace(" damecount="
,vectorDame.size());
for(int i=0;i<vectorDame.size();i++){
  xya=(XYA)vectorDame.elementAt(i);
Point p=new Point(xya.x,xya.y);
int tt=xya.t;
if(tt==0) tt=1;
// A dame with no colour is tried for Black, and for the other colour when that move is illegal.
rc1=ForcePlay(p,tt);

if(rc1<0) rc1=ForcePlay(p,3-tt);
if(debugmode || debugLevel==8){
SZ(p);System.out.println(" dame "+tt+" rc1="+rc1);
}
// After a capturing dame move is undone, a dead opponent R next to the R in atari is filled out,
// and the dame is then played again.
if( rc1>0) { ForceBack();
               Z z3=WhoIsAtari(p);
               

               if(z3.x!=p.x || z3.y !=p.y){
                  R r3=ZtoR(z3);

                     deadR=findMawariDead(r3);
                     if(deadR != null) {

                      this.PunchOutDeadStone(deadR);
                   }

                   rc1=ForcePlay(p,tt);
             }
}
}
if(debugmode || debugLevel==8) Trace(" damezume end",4);
snap(31);
int loop=0;
CurrentScanx=0;CurrentScany=1;dirty=true; int stopper=0;
 // Each round protects a double atari or a weak R found by MarkWeakIsland1, leaving the protecting
 // move on the board. After the first scan with nothing found, appendDame fills more dame and a
 // second such scan ends the loop; there are at most 41 rounds.
 while(stopper <2 && loop++ <=40 ){
snap(3000+loop);
 if( protectDoubleAtari()) continue;

 if(MarkWeakIsland1()){
Point p3=new Point(CurrentScanx,CurrentScany);
if(weakProtect(p3)) continue;
// An R that weakProtect cannot save is stamped 0x888 so later scans by MarkWeakIsland1 skip that
// point.
Z z3=xytoz(p3.x,p3.y);z3.nadcode=0x888; z3.setGPH();

continue;
}
if(stopper==1) break;
stopper=1;CurrentScanx=0;CurrentScany=1;dirty=true;
appendDame();
}

snap(33);
 // AtariAttack adds its G_FALSE marks on top of the played position before everything is wound
 // back to the starting step.
 AtariAttack(); 
 while(step>savestep) Back();


}
/**
 * True for an R with exactly two liberties that is not dead and that touches at least one opponent
 * R that is not dead.
 */
boolean abunai(R r){
int d=r.GetLiberty();
if(isDead(r)) return false;
if(findMawariLive(r)==false) return false;
if(d==2) return true;else

return false;
}

/**
 * After the ladder check, it asks whether the two liberties are the whole of one two-point empty
 * region, and whether, once the attacker fills one without capturing, the defender filling the
 * other is left with one liberty. Only then is it true.
 */
boolean TonTon(Point p ){
R r;boolean brc=false;   
 if(canSichoCapture(p)){
 r=ZtoR(p);
int t=r.t; 
int d=r.GetLiberty();
if(d!=2) return false;

Point pointAttack=r.GetZLiberty(0);
Point pointDefense=r.GetZLiberty(1);
R r1 =ZtoR(pointAttack);
R r11=ZtoR(pointDefense);
if(r1.n!=2) return false;
if(r1.id!=r11.id)    return false;         
int d2=0;int rc;
  rc=ForcePlay(pointAttack,3-t);
 if(rc<0) return false;
 if(rc>0){
  ForceBack();
  return false;
 }
  rc=ForcePlay(pointDefense,t);

      if(rc>=0) {
      
                  R r2=ZtoR(pointDefense);
                  d2=r2.GetLiberty();
                  ForceBack();
                  }
     ForceBack();

                  if(d2==1)  brc=true;
}
 return brc;

}
/**
 * The opponent of t plays at p; when the move is legal and its R keeps more than one liberty, p
 * gets potential +20 for t 1 (else -20) and is added to vectorDoubleAttack.
 */
void PutZTstack(Point p,int t){
int  rc=ForcePlay(p,t^3);
    if(rc<0)  return ;

    R r=ZtoR(p);Z z=xytoz(p.x,p.y);
    int d =r.GetLiberty();

    if(rc>=0 && d==1) rc=-1;     
    this.ForceBack();
    if(rc<0) return;
   
z.pot=t==1? 20: -20;
vectorDoubleAttack.addElement(p); 
    
    }

/**
 * Only R objects with exactly two liberties are checked, once at each liberty.
 */
void addDoubleAtari(R r )    {

    int d=r.GetLiberty();
    if(d!=2) return ;
  
   Point p1=r.GetZLiberty(0);
   Point p2=r.GetZLiberty(1);
   PutZTstack(p1,r.t);
  
    PutZTstack(p2,r.t);
      
}
/**
 * True only for a stone R that is still the live R found at its own pz and that abunai calls
 * endangered.
 */
boolean isActive(R r){
if(r.t==0) return false;
Z z=xytoz(r.pz.x,r.pz.y);
R rr=ZtoR(z);
if(r.id !=rr.id) return false;
if(abunai(r)) return true;
return false;


}
/**
 * Collects candidate points from every endangered R; a point listed twice threatens two R objects
 * at once, so it is flagged G_FALSE and played for the colour of its own GC, and the move stays on
 * the board.
 */
boolean protectDoubleAtari(){
vectorDoubleAttack=new Vector(100);

Vector v=new Vector(100) ;
  
int n,i,j,t;
R r;
for(i=0;i<vectorR.size();i++){
    r=(R)vectorR.elementAt(i); 
                   
       if(isActive(r))
          v.addElement(r.pz);
} 
for(i=0;i<v.size();i++){
r=ZtoR((Point)v.elementAt(i));
this.addDoubleAtari(r);
}

n=vectorDoubleAttack.size();
for(i=0;i<n-1;i++)
   for(j=i+1;j<n;j++){
      Point p1=(Point)vectorDoubleAttack.elementAt(i);
      Point p2=(Point)vectorDoubleAttack.elementAt(j);
      if( p1.x==p2.x && p1.y==p2.y){                  
                   Z z1=xytoz(p1.x,p1.y);z1.g|=G_FALSE;
                   t=z1.GC();
                   ForcePlay(p1,t);
                   return true;
      }
   }
return false;
}

/**
 * True when t can play at p and its R there keeps more than one liberty; the move is undone.
 */
boolean canAtariAttack(Point p,int t){
boolean rc=false;
int rc2=ForcePlay(p,t);

if(rc2<0)  return   false;
if(rc2>=0){int d=ZtoR(p).GetLiberty();
if(d>1)  rc=true;
ForceBack();
}
return rc;
}
/**
 * First collects up to 30 live two-liberty R objects that the opponent can approach on either
 * liberty without self-atari. Then, for each one still on two liberties and not dead, a liberty
 * where the opponent's atari works and defense3 succeeds is flagged G_FALSE.
 */
void AtariAttack(){
int attacked=0;
int i,j,k;
Vector attackedBodies=new Vector(100);
Z zbody,z1,z;
Point p;
R r;
Point zz[]=new Point[2];
Point zz2[]=new Point[2];

for( j=0;j<vectorR.size();j++){
    r=(R)vectorR.elementAt(j); 
    if(r.t==0) continue;
    if(activechain[r.id]>0) continue;
    int t=r.t;
   if(r.a==R.DEATH) continue;
   int d=r.GetLiberty();
   if(d!=2) {  continue; }
   zz[0]=r.GetZLiberty(0);
   zz[1]=r.GetZLiberty(1);
   int sw=0;
   for(k=0;k<2;k++)
       if(canAtariAttack(zz[k],3-t)) sw++;

   if(sw>0 && attacked <30){
         attackedBodies.addElement(r.pz);attacked++;}
   }


for(i=0;i<attacked;i++){
p=(Point)attackedBodies.elementAt(i);
zbody=xytoz(p.x,p.y);
int t= zbody.c;
r=ZtoR(zbody); 
int d=r.GetLiberty();
   if(r.t== 0) { continue;}
   if(d!=2) {  continue; }
    if(r.n==0) continue;
    zz2[0]=r.GetZLiberty(0);
    zz2[1]=r.GetZLiberty(1);
   
  
      if( (zbody.g&G_DEATH)>0 ) continue;
      if(isMawariAtari(r)) continue;

        
         for(k=0;k<2;k++){
         z=xytoz(zz2[k].x,zz2[k].y);
        int rc=0;

        if(isAtari(zz2[k],t)){

                for(j=0;j<z.a;j++){
                       z1=xytoz(z.px[j],z.py[j]);
                       if(z1.c==t)
                           if(defense3(p,zz2[k],zz2[1-k],t))
                           rc=1;
                }
                if(rc>0){
                if(debugmode || debugLevel==2) {SZ(z);System.out.println("A A teire"); }
                z.g|=G_FALSE; setG(z);
                break;
                        
                }
        }
        }
   
   }
} 
/**
 * True when the opponent of t can play at p and keep more than one liberty.
 */
boolean isAtari(Point p ,int t){
int rc=ForcePlay(p,3-t);
if(rc<0) return false;
R r=ZtoR(p);
int d=r.GetLiberty();
ForceBack();
return d>1;
}
/**
 * Returns the first neighbour, in neighbour order, whose R has one liberty; empty neighbours are
 * checked as well, and with none found, the point itself is returned.
 */
Z WhoIsAtari(Point p){
Z z=xytoz(p.x,p.y),z1;
R   r1;
for(int j=0;j<z.a;j++){
  z1=xytoz(z.px[j],z.py[j]);
  r1=ZtoR(z1);
  if(r1.GetLiberty()==1) return z1;
}
return z;
}
/**
 * Dead means R.DEATH in r.a or G_DEATH on its pz.
 */
boolean isDead(R r){
 if(r.a==R.DEATH) 
      return true;
 if(this.testg(r.pz,G_DEATH)) return true;
 return false;
}
boolean immunity(R r){
return true;
}
/**
 * True when p's potential is held for t, with magnitude Z.HELD or more on t's side.
 */
boolean protectAttack(Point p,int t){
Z z=xytoz(p.x,p.y);

if(t==1 && z.pot>=Z.HELD) return true;
if(t==2 && z.pot<=-Z.HELD) return true;
return false;
}

/**
 * Only points whose falseEyeForce is 16000, as familyMap sets for dame inside a semeai, qualify.
 * They count when t cannot play there or would be left with one liberty.
 */
boolean uchidame(Point p,int t){
int d=0;

Z z=xytoz(p.x,p.y);
if(z.falseEyeForce != 16000) return false;
int rc=ForcePlay(p,t);
if(rc<0) return true;
R r=ZtoR(p);
d=r.GetLiberty();
ForceBack();
if(d==1) return true;
return false;

}
/**
 * Judges whether R r needs help. With two liberties, two uchidame liberties give true, a held
 * liberty gives false, and otherwise the ladder result stands unless TonTon applies. With one
 * liberty the answer is true unless the opponent's capture there is a snapback. Dead R objects,
 * more than two liberties, or no live opponent neighbour give false.
 */
boolean AtariSinogi(R r){
if(isDead(r))  return false;
int  t=r.t;
int d= r.GetLiberty();
if(debugmode || debugLevel==2) 
System.out.println("atarisinogi["+r.pz.x+" "+r.pz.y+"] d="+d+" r.n="+r.n);

if(d>2) return false;

if(findMawariLive(r)==false) return false;

if(d==2) {

    Point p1=r.GetZLiberty(0);
    Point p2=r.GetZLiberty(1);
    if(uchidame(p1,t)&& uchidame(p2,t) ){
          if(debugmode || debugLevel==2) System.out.println("atarisinogi uchidame");
           return true;
    }
    if(protectAttack(p1,t)) return false;
    if(protectAttack(p2,t)) return false;
      
     boolean rc=canSichoCapture(r.pz);    
     if((debugmode || debugLevel==3) && rc )
     System.out.println("can capture");
     if(rc==true && TonTon(r.pz)) rc=false;
                
     
      return rc;
  }else {
     Point p1=r.GetZLiberty(0);
     if(SnapBack(p1,3-t)==true ) return false;
      
     return true;
      
         
  }
}

/**
 * True when an R of the other colour listed by SurIslands for r is flagged G_DEATH and its d is 1.
 */
boolean  isMawariAtari(R r){
int i;

int t1=( r.t &3) ^3;
int n=this.SurIslands(r);
for(i=0;i<n;i++){
R r1=GetSurIsland(i);
int d1=r1.GetLiberty();
Z z1=xytoz(r1.pz.x,r1.pz.y);
if( (r1.t&3)== t1) {
if( (z1.g&G_DEATH) >0)

     if(r1.d==1)
       return true;
       
     
}
}
return false;
}
/**
 * r.t is cleared briefly so SurIslands lists a stone R's neighbours. Among dead opponent
 * neighbours, the one with the fewest liberties is stored in deadR and returned; with none, null
 * is returned and deadR is left unchanged.
 */
R findMawariDead(R r){
int i ,d1,n;
int rdmax=100;
int topp=3-r.t;
boolean brc=false;

int sa=r.t;
r.t=0;   n=this.SurIslands(r);
r.t=sa;

for(i=0;i<n;i++){
R r1=GetSurIsland(i);
d1=r1.GetLiberty();
if( r1.t==topp){
 if(isDead(r1)) {
  if( d1 <rdmax) {
    rdmax=d1;
    brc=true;deadR=r1;

  }
     }
}
}
return brc==true?deadR:null;
}
/**
 * True when any opponent R bordering r is not dead, using the same r.t trick as findMawariDead.
 */
boolean findMawariLive(R r){
int i ,d1,n;
int topp=3-r.t;

int sa=r.t;
r.t=0;   n=this.SurIslands(r);
r.t=sa;

for(i=0;i<n;i++){
R r1=GetSurIsland(i);
d1=r1.GetLiberty();
if( r1.t==topp){
 if( !isDead(r1)) {
    return true;
     }
}
}
return false;
}

/**
 * True when t's capture at p leaves its own R with one liberty and more than two stones, so it can
 * be taken back at once.
 */
boolean SnapBack(Point p,int t){                                            
int rc,d,n;
boolean rrc=false;
 rc=ForcePlay(p,t);
 if( rc>0){
     R r1=ZtoR(p);        d=r1.GetLiberty();
      n=r1.n;         
 if(d==1 && n>2 ) {
  rrc=true;
 }
}
 if(rc>=0)
    ForceBack();
return rrc;
}

/**
 * Resumable scan over the board using CurrentScanx and CurrentScany, stopping on the first stone R
 * that AtariSinogi calls weak and leaving the cursor there. lastr keeps consecutive points of the
 * same R from being checked twice. dirty records a find since the last wrap, so false is returned
 * only after a full wrap-to-wrap pass finds nothing.
 */
boolean MarkWeakIsland1(){
R r,lastr=new R(0,new Point(0,0));
boolean temp=false;
for(;;){
 
CurrentScanx++;
   if(CurrentScanx >GobanSize){
         CurrentScanx=1; CurrentScany++;
         if(CurrentScany >GobanSize ) {
         CurrentScany =1;temp=dirty;
          dirty=false;
         }
   }
  Point p=new Point(CurrentScanx,CurrentScany);

  Z z=xytoz(CurrentScanx,CurrentScany);
  if(z.nadcode!=0x888 ){
  r=ZtoR(p);
  int c=z.c;

  if(c!=0){
  
  if(r!=lastr){
   
    lastr=r; 
     if(r.t>0)
      if(AtariSinogi(r)){

        dirty=true;
        return true;
      }
  }
  }
  }
  if(!dirty && !temp) return false;
  
}

}
/**
 * Steps one point along the border: along row 1 toward x=19, along column 19 toward y=19, back
 * along row 19 to x=1, then along column 1 by decreasing y. Any point not on row 1, column 19 or
 * row 19 just has y decreased.
 */
Point NextEdge(Point p){
    int x,y;
    x=p.x;
    y=p.y;
    if(y==1) {if(x<GobanSize) x++;else y++;}else
    if(x==GobanSize){if(y<GobanSize) y++;else x--;}else
    if(y==GobanSize){if(x>1) x--; else y--;}else
        y--;
    

return new Point(x,y);
}

 /**
  * True when t's stone at p keeps more than one liberty; the move is always undone.
  */
 boolean canOsae(Point p,int t){
 ForcePlay(p,t);
R r=ZtoR(p);
int d=r.GetLiberty();

 ForceBack();
  if(d>1) return true; else return false;
}



/**
 * Scores an F's eyes R by R. An R of the F's own colour sums the eye scores linked to its stones
 * through associate. An empty R may paint itself as nakade, and an opponent R inside PublicSea is
 * rescored as a public eye area. Low seven bits of each r.e are added into f.e and higher bits
 * ORed, then judgeLifeAndDeath sets f.a.
 */
void calculateEye(F f){

int i,j,epub;
int nakadeeye=0;
if(debugmode || debugLevel==7) Trace(" calculateEye f.t=",f.t);

f.e=0;
for(i=0;i<f.vectorRun.size();i++){
  R r=(R)f.vectorRun.elementAt(i);
  
}

for(i=0;i<f.vectorRun.size();i++){
R r=(R)f.vectorRun.elementAt(i);
int aso;Z z9;
r.f=f.id;
epub=0;
markHot(0,null); 
if(r.t==f.t){
 for(j=0;j<r.vectorz.size();j++){
   Point p=(Point)r.vectorz.elementAt(j);
   // Example: a stone at (2,5) with associate 64 reads associate[3][4], and 1069/512 gives an eye
   // score of 2.
   aso=associate[p.x][p.y];
   if(aso>0)
   epub+=associate[aso/20][aso%20]/512;
   }
  r.e=epub;   
 }else
 if(r.t==0){
 if(f.a<0 && r.e<0) r.e=getEyeValue(r.vectorz,f.t);



z9=xytoz(r.pz.x,r.pz.y);
   // An area scoring 4, or a single empty point whose z9.a is 2, is painted G_PAINT and counted as
   // nakade space of 10 per point (10 for a two-point area touching two R objects).
   if(r.e==4 || ( r.n==1 && z9.a==2 )) {
     for(j=0;j<r.vectorz.size();j++){
     Point p=(Point)r.vectorz.elementAt(j);
     Z z=xytoz(p.x,p.y);
     z.g|=G_PAINT;setG(z);
     nakadeeye=10*r.n;
     if(r.n==2 && SurIslands(r)==2 ) nakadeeye=10;
     
     
     }
     if(r.a!=1)r.a=3; 
    }
   }else
  if(r.t==3-f.t){
  if(testg(r.pz,G_PUBBUSY)){
   r.e=getEyeArea(r.pz.x,r.pz.y,1);
  if(r.e==4) {
  for(j=0;j<ve.size();j++){
   Point p=(Point)ve.elementAt(j);
   Z z=xytoz(p.x,p.y);z.g|=G_PAINT;setG(z);}
   nakadeeye=nakadestones+10*eyesize;
  }
  }
  }
  f.UpdateRun(r,i);
  r=(R)f.vectorRun.elementAt(i);
  // Example: scores 2 and 0x82 give f.e = 2+2 = 4 with 0x80 ORed in, which is 0x84.
  f.e+=r.e&0x7f;f.e|=(r.e&0xff80);
markHot(3,null);
if(debugmode || debugLevel==7) r.show();  
 }
f.nakade=nakadeeye;
f.a=f.judgeLifeAndDeath();
if((f.e&0x3f)==8){
if( (f.e&0x80)>0) f.stat=TEIRE;
}

if(debugmode || debugLevel==7) {Pattern.HD(f.a);Trace("f.e=",f.e&0x3f); }
updateF(f);
 
}
 public void setDispMode(boolean dispmode){
this.dispmode=dispmode;
}
/**
 * Needs SetTeban to have built vectorR. Scores every point and fills smap through ScoreMap.GScode,
 * always returning 1.
 */
public  int scoreCalculation() {
smap=new char[GobanSize][GobanSize];
Yose.init();
yoseTeban=this.teban;
CreateFamilyAll();

Xpotential();

if(debugLevel==10){
  Yose.calcYose(teban);
}
if(debugmode || debugLevel==8) show();

for(int y=1;y<=GobanSize;y++){
for(int x=1;x<=GobanSize;x++){
Z z=xytoz(x,y);
char c=ScoreMap.GScode(z.c,z.g,z.nadcode);
// Points coded 'P' to 'V' that carry a yose marker are replaced by a letter from 'a'; yose 20002
// gives 'c'.
if(c>='P' && c<='V' && z.yose>=20000) c=(char)('a'+z.yose-20000);
smap[x-1][y-1]=c;
if(debugmode || debugLevel==8) System.out.print(smap[x-1][y-1]);
}
if(debugmode || debugLevel==8) System.out.println(" ");
}

return 1;
}
/**
 * Levels above 99 turn on every debug branch; lower levels select one section, such as 1 for eye
 * scoring, 3 for ladders, 5 for semeai and 8 for Teire.
 */
public void setDebugMode(int n){
debugLevel = n;
debugmode=n>99;
}

/**
 * Coordinates are 1-based; smap is 0-based.
 */
public char getScoreMap(int x,int y){
return smap[x-1][y-1];
}
Vector  getIsland(int x,int y ){
Point p=new Point(x,y); 
R r=ZtoR(p);

return r.vectorz;
}

/**
 * Saves g for the whole board, marks every point of the F as G_TERITORY, G_FIX and G_DEATH, scores
 * all its points as one area, and then restores g. The nadcode values written by getEyeValue
 * remain. The F is refused when bits 0x14 are set or the low four bits reach 8, and F objects
 * larger than 5 are refused at once.
 */
boolean canNakade(F f ,Semeai semeai){
int n=0;
int t=f.t;
if(  f.FamilySize()>5) return false;
int gsave[][]=new int[22][22];
 for(int i=1;i<=GobanSize;i++)
            for(int j=1;j<=GobanSize;j++){
               Z z=xytoz(i,j);
               gsave[i][j]=z.g;
               
            }
                
                Vector v= new Vector(100);
    for(int i=0;i<f.vectorRun.size();i++){
            R r=(R)f.vectorRun.elementAt(i);
          for(int j=0;j<r.vectorz.size();j++){
                Point p=(Point)r.vectorz.elementAt(j);
                v.addElement(p);
                Z z=xytoz(p.x,p.y);
                z.g|=G_TERITORY|G_FIX|G_DEATH;setG(z);
          }
    }
    int e1=getEyeValue(v,f.t);
 for(int i=1;i<=GobanSize;i++)
            for(int j=1;j<=GobanSize;j++){
               Z z=xytoz(i,j); 
               z.g=gsave[i][j];
               setG(z);
            }
if((e1&0x14)>0) return false;           
if((e1&0xf)<8) return true ;         
return false;
}


F GetUnstableFamily(){
   return   kakusi;
}

/**
 * True unless some semeai entry gives this F a win or seki.
 */
boolean isDeath(int id){
boolean rrc=true;
SEM s;
for(int i=0;i<vsemeai.size();i++){
  s=(SEM)vsemeai.elementAt(i);
  if(s.fid1==id){
   if(s.rc==Semeai.WIN1 || s.rc==Semeai.SEKI) return false;
  }
  if(s.fid2==id){
     if(s.rc==Semeai.WIN2|| s.rc==Semeai.SEKI) return false;
  }

}
return rrc;
}
/**
 * Among root F objects that miaiRenraku does not save, it picks the dead candidate with the
 * smallest FamilySize into kakusi. minsize stays at 1000 when none is found, so false is returned,
 * and kakusi keeps its old value.
 */
boolean getUnstable(){
F f;
int minsize=1000;
for(int i=0;i<vectorF1.size();i++){
  f=(F)vectorF1.elementAt(i);
  if( activeFchain[f.id]>0 ) continue;
  if(miaiRenraku(f)) continue;
  if(f.stat()==F_DEATH &&  f.FamilySize()<minsize && isDeath(f.id) ){minsize= f.FamilySize();kakusi=f;}
}
for(int i=0;i<vectorF2.size();i++){
  f=(F)vectorF2.elementAt(i);
   if( activeFchain[f.id]>0 ) continue;
   if(miaiRenraku(f)) continue;
  if(f.dead() &&  f.FamilySize()<minsize && isDeath(f.id)){ minsize= f.FamilySize();kakusi=f;}
}
if(minsize>60) return false;
else return true;
}

/**
 * kakusi must be dead and small: its R objects may total at most 4 points, and any R that wins a
 * simple semeai rules it out at once.
 */
boolean FindNakade(){
int n=0;
 if(miaiRenraku(kakusi)) return false;
 if(this.InPotentialZone(kakusi)) return false;
for(int i=0;i<kakusi.vectorRun.size();i++){
  R r=(R)kakusi.vectorRun.elementAt(i);
  if(this.WinSimpleSemeai(r)) n=100; else
          n+=r.n ;
      }
if(n >4) return false;
for(int i=0;i<kakusi.vectorRun.size();i++){
  R r=(R)kakusi.vectorRun.elementAt(i);
  if(r.t==0) return false;
  if(SemeaiCheck(r)) return false;
      }
return true;
}

boolean markNakade(){
 for(int i=0;i<vectorF1.size();i++){
      kakusi =(F)vectorF1.elementAt(i);
     if(kakusi.stat() ==F_DEATH){
      if(this.FindNakade()) return true;
       }
 }
 for(int i=0;i<vectorF2.size();i++){
      kakusi =(F)vectorF2.elementAt(i);
     if(kakusi.stat() ==F_DEATH){
      if(this.FindNakade()) return true;
       }
 }

return false;
}

/**
 * Relies on SurIslands, which lists neighbours only when r.t is 0; it is true when r has two or
 * more liberties and a neighbouring R is in atari.
 */
boolean WinSimpleSemeai(R r){
int d=r.GetLiberty();
if(d<2) return false;
int n=SurIslands(r); 
 for(int i=0;i<n;i++){
        R r1=GetSurIsland(i);
        if(r1.GetLiberty()==1) return true;
    }  
return false;
}
/**
 * True when all R objects in the F have at most three points and every empty point among them
 * leans to the F's colour by GC.
 */
boolean InPotentialZone(F f ){
int n1=0,n2=0;
int t=f.t;
for(int i=0;i<f.vectorRun.size();i++){
  R r=(R)f.vectorRun.elementAt(i);
  if(r.n>3) return false;
    for(int j=0;j<r.vectorz.size();j++){
    Point p=(Point)r.vectorz.elementAt(j);
    Z z=xytoz(p.x,p.y);
    if(z.c>0) continue;
    if(z.GC()==t) n1++;else n2++;
    }
}
if(n1> 0 && n2==0) return true;
return false;
}
/**
 * True when the R has more than three liberties, or touches a stone R with fewer liberties than
 * itself.
 */
boolean SemeaiCheck(R r){
int d=r.GetLiberty();
R r2;
if(d>3) return true;
int i,j;
for(i=0;i<r.vectorz.size();i++){
   Point p=(Point)r.vectorz.elementAt(i);
   Z z=xytoz(p.x,p.y);
    for(j=0;j<z.a;j++){
    Z z2=xytoz(z.px[j],z.py[j]);
    r2=ZtoR(z2);
    if(z2.c!=0 && r2.GetLiberty()< d) return true;
    }
}
return false;
}

/**
 * Counts connection chances for the F: liberties whose miaiRenraku bits include its colour, and
 * contacts through liberties with other live F objects of that colour. The threshold is 1 when the
 * eye sum is 6 and 2 otherwise; reaching it marks the F as F_LIFE.
 */
boolean miaiRenraku(F f){
int mrc=0;
int miaiThreshould=(f.e&0x7f)==6?1:2;

int i,j,ii,d;Point p;
int t =f.t; R r; Vector v=new Vector(100);
LOOP:
 for(i=0;i<f.vectorRun.size();i++){
r=(R)f.vectorRun.elementAt(i);
d=r.GetLiberty();
for( ii=0;ii<d;ii++){
   p =r.GetZLiberty(ii);
   if(v.contains(p)) continue;
   v.addElement(p);
   Z z=xytoz(p.x,p.y);
   if((z.miaiRenraku&t)>0){
       if(++mrc>=miaiThreshould) break LOOP;
   }
   for(j=0;j<z.a;j++){
    
    Z z1=z.getNeighbourZ(j);
    if(z1.c !=t) continue;
    F f1=ZtoF(z1);
    if(f1.id !=f.id){
     if(f1.t==t &&f1.a==F_LIFE) mrc++;
     if(mrc>= miaiThreshould ) break LOOP;
    }
   }
}
}
if(mrc>0){ 
    
      boolean rc=false;
      if(mrc>=miaiThreshould  ) {rc=true;f.a=F_LIFE;}
      f.mrc=mrc;updateF(f);
      return rc;
}
return false;
}

/**
 * A one-stone R whose liberty isHanKou rates as a ko gets a 15001 yose element on that liberty.
 * Every live stone R is also checked by markTonTonDead.
 */
void MarkPublicYose(){
R r;Point p3;
Vector v=new Vector(20);
for(int i=0;i<vectorR.size();i++){
if(activechain[i]>0)continue;
r=(R)vectorR.elementAt(i);
if(r.t ==0) continue;
if(r.n==1 && isHanKou(r.pz)){
Z z=xytoz(r.pz.x,r.pz.y);p3=r.GetZLiberty(0);
z=xytoz(p3.x,p3.y);
goban[z.index].nadcode=15001;
z.yose=makeYoseElement(r.t,p3,15001);
z.setGPH();
if(debugmode || debugLevel==8) {SZ(z);System.out.println(tebanColor[r.t]+" Han Ko Tugi ");}
}
markTonTonDead(r.pz);
}
}

/**
 * The opponent of r's owner fills r's first listed liberty again and again, flagging each point
 * G_FALSE, until a move captures or fails. The moves stay on the board, and the R's starting
 * liberty count is returned.
 */
int  PunchOutDeadStone(R r){
if(r ==null) return -1;
Point p1;
int t=r.t^3;
Z z;int rc;
z=xytoz(r.pz.x,r.pz.y);
int dame=r.GetLiberty();
do{
p1=r.GetZLiberty(0);
rc=ForcePlay(p1,t);
Z z1=xytoz(p1.x,p1.y);z1.g|=G_FALSE;setG(z1);
}while(rc==0);
return dame;
}
/**
 * An empty R bordered by G_SEKI stones of both colours is marked G_SEKI, G_DAME and colour bits 3.
 */
void MarkSekiDame(){
 for(int i=0;i<vectorR.size();i++){
    R r=(R)vectorR.elementAt(i);
    if(activechain[r.id]!=0)continue;
    if(r.t >0) continue;
    int tt=0;
    for(int ii=0;ii<r.vectorz.size();ii++){
      Point p=(Point)r.vectorz.elementAt(ii);
      Z z=xytoz(p.x,p.y);
        for(int j=0;j<z.a;j++){
        Z z1=xytoz(z.px[j],z.py[j]);
        if(z1.c!=0 && (z1.g&G_SEKI) >0) tt|=z1.c;
        }
    }
  if(tt==3)
   SetAttribute(r,G_SEKI|G_DAME|3);
     
        
    }
}

/**
 * Both write the object back at the index given by its id; for an F, id/100 picks the vector and
 * id%100 the slot.
 */
void updateR(R r){
   vectorR.setElementAt(r,r.id);
}
void updateF(F f){
int fid=f.id;   
int vectorindex=fid%100;
int t=fid/100;
if(t==1) vectorF1.setElementAt(f,vectorindex);
if(t==2) vectorF2.setElementAt(f,vectorindex);
}

/**
 * For a single stone with one liberty, the opponent plays that liberty. If this captures exactly
 * one stone, the owner tries to retake at p, and a G_ERR_KO result means the shape is a ko.
 */
boolean isHanKou(Point p){
Z z=xytoz(p.x,p.y);
R r=ZtoR(z);
int d=r.GetLiberty();
if(r.n>1 || r.d>1) return false;
int t=z.c;
Point ponnuki=ZtoR(z).GetZLiberty(0);
int rc=ForcePlay(ponnuki,3-t);
int rc2=0;
if(rc==1){
rc2=Play(p);
if(rc2>=0) Back();
}
if(rc >=0) ForceBack();
if(rc2==G_ERR_KO)  return true; 
return false;
}

/**
 * For a point with exactly two neighbours of colour t and two empty ones, returns the empty
 * neighbour that ProtectCut scores highest, or null when neither scores.
 */
Point Kaketugi(Point p,int t){int j;
int count1=0,countspace=0;int savecut=0,svc;
Point p2=null;
Z z,z1;
Point p1;
z=xytoz(p.x,p.y);

for(j=0;j<z.a;j++){
p1=new Point(z.px[j],z.py[j]);
z1=xytoz(p1.x,p1.y);
if(z1.c==t)count1++;
if(z1.c ==0) {
          svc=ProtectCut(p1,t);
                 if(svc>savecut) {
                  p2=p1; savecut=svc;

                 }
                      countspace++;
               }
}
if(count1==2 && countspace==2) {
if(savecut>0)  return p2;else return null;
}else return null;
}

 /**
  * t plays at p, and the opponent then tries each neighbour. Illegal tries and tries left with one
  * liberty are counted; an occupied neighbour makes Play fail, so it counts as well. Everything is
  * undone.
  */
 int ProtectCut(Point p,int t ){
int j,rc,d1;
rc=ForcePlay(p,t);
if(rc<0) return 0;
int n=0;
R r;
Z z=xytoz(p.x,p.y);
for(j=0;j<z.a;j++){
Point p1=new Point(z.px[j],z.py[j]);
rc=Play(p1);
if(rc<0) { n++; continue;}

      r=ZtoR(p1);
      d1=r.GetLiberty();
      if(d1==1) n++;
      Back();
     

      
}
ForceBack();
return n;
}

/**
 * With two liberties, t plays a protecting move chosen by Kaketugi or a liberty and flags it
 * G_FALSE. Otherwise a dead opponent neighbour in atari is captured, or t extends on the single
 * liberty. The protecting moves stay on the board; a capturing extension is undone and gives
 * false.
 */
boolean weakProtect(Point p){
if(debugmode || debugLevel==2) {  
SZ(p); Trace("weakProtect",1);}
int t;Point p2;
Z z=xytoz(p.x,p.y);
Point p1 ;int rc ;
R r ;Point p3;int d;int rc2;
t=ZtoR(z).t; r=ZtoR(z); 
d=r.GetLiberty();

if(d==2) {

	  p1=r.GetZLiberty(0);
	  p2=r.GetZLiberty(1); 
	  z=xytoz(p1.x,p1.y);
	  if(z.a<4) p1=p2;
	  p3=Kaketugi(p1,t);
	 if((debugmode || debugLevel==2) && p3 !=null) {SZ(p3);System.out.println(" kaketugi");}
  if(r.GetLiberty()==3) p3=r.protect;
    if(p3==null) p3=p1;
    rc2=ForcePlay(p3,t);
    z=xytoz(p3.x,p3.y);
    if(debugmode || debugLevel==2){ SZ(z);System.out.println("teire");}
    z.g|=G_FALSE;setG(z);
       return true;
  
}if(findMawariDead(r)!=null && deadR.GetLiberty()==1) {
PunchOutDeadStone(deadR);return true;
}else{
    p3=r.GetZLiberty(0);rc=ForcePlay(p3,r.t);
    if(rc<0) {  
       rc2=PunchOutDeadStone(findMawariDead(r));
       if(rc2>0) return true;
       return false;
    }
    if(rc==0)
    {        z=xytoz(p3.x,p3.y);z.g|=G_FALSE; setG(z);                 if(debugmode || debugLevel==2) { SZ(p);SZ(p3);Trace("weak protect tugi",r.t);}         
         
         return true;
    }else if(rc>0){
        ForceBack();
        
    }
}
return false;

}
/**
 * Rebuilds vectorDame through pass 8 and returns it.
 */
Vector MarkDameList(){
vectorDame=new Vector(40);
CalculationAllXY(8);
return vectorDame;
}
void reseteye(Point p){
associate[p.x][p.y]=0;

}
/**
 * Reorders enad so that it follows the chain of points from one end (arm count 1). When the chain
 * is broken it returns false. The code is stored in the larger of its two directions. Points are
 * keyed as x*20+y, so 0 is free to mark a point as used.
 */
boolean isStringEye(Vector vzlist){
int n=vzlist.size();
if(n<5||n>12 ) return false;
int j;int k;
int[] zlist2=new int[12];
Vector v=new Vector(10);
for(int i=0;i<n;i++){
Point p=(Point)vzlist.elementAt(i);
zlist2[i]=p.x*20+p.y;

}
short[] ex=new short[12];
short[] ex2=new short[12];
for(int i=0;i<n;i++) ex[i]=enad[i];
int i=0;
// The walk starts from the first point whose arm bits are 1, an end of the chain.
for(i=0;i<n;i++){
    if( (ex[i]&3)==1 ) break;
}
if(i==n) return false;
ex2[0]=ex[i];
int zxy=zlist2[i];
zlist2[i]=0;
// Each step moves to an unused point of the list that neighbours the current one; with none left
// the area is not a chain and false is returned.
for(k=1;k<n;k++){
  boolean flag =false;
  Z z=xytoz(zxy/20,zxy%20);
  for(j=0;j<z.a;j++){
     Z z1=xytoz(z.px[j],z.py[j]);
     int z1xy=z1.x*20+z1.y;
     for(i=0;i<n;i++){
        if(zlist2[i]==0) continue;
        if(z1xy==zlist2[i]){
           flag=true;
          
           break;
        }
     }
        if(flag ) {  ex2[k]=ex[i];zlist2[i]=0; z=z1;zxy=z1xy;break;}
  }  
  if(!flag) return false;
}
k=n/2;
for(i=0;i<n;i++) enad[i]=ex2[i];
for(i=0;i<k;i++){
	if(enad[i]>enad[n-i-1] ) return true;
	if(enad[i]<enad[n-i-1] ) break;
}
if(i==k) return true;
for(i=0;i<n;i++) enad[i]=ex2[n-1-i];
return true;
}

/**
 * Stores the pair with the lower id first, skipping equal ids and pairs already listed.
 */
private void addfmap(int fid1,int fid2,Vector v){
if(fid1==fid2) return ;
SEM sem;
if(fid1<fid2) sem=new SEM(fid1,fid2)  ;else sem=new SEM(fid2,fid1);
int i;
boolean rc=true;SEM s;
for(i=0;i<v.size();i++){
   s=(SEM)v.elementAt(i);
   if(sem.fid1==s.fid1 && sem.fid2==s.fid2) rc=false;
}
if(rc) v.addElement(sem);
}
 /**
  * Pairs where either F is already F_LIVE are left out.
  */
 void putsemeai(int id1,int id2,Vector v){
 if(getFfromID(id1).stat()==F_LIVE) return ;
if(getFfromID(id2).stat()==F_LIVE) return ;
 SEM s=new SEM(id1,id2);
 if(v.contains(s)==false)
     v.addElement(s);
}
/**
 * Rebuilds fmap and the F dame counters, collects every pair of adjacent fmap ids, turns them into
 * semeai candidates in vsemeai, and then settles each candidate with Semeai.semeaiRace from
 * liberty and nakade counts. Returns the number of adjacent pairs.
 */
int familyMap( ){
int x,y,c,j;Z z,z1;F f;
Vector vmap=new Vector(400,30);
F f1;int i,ii;
Vector vtemp=new Vector(30,10);
for( x=1;x<=GobanSize;x++)
for( y=1;y<=GobanSize;y++){
  z=xytoz(x,y);
  f=ZtoF(z);
  fmap[x-1][y-1]=f.id;
  R r=ZtoR(z);
  // PublicSea has id 0, so its points are labelled 500 plus their R id to keep separate regions
  // apart.
  if(fmap[x-1][y-1]==0) fmap[x-1][y-1]=500+r.id;
  if(vtemp.indexOf(f)<0) {
               f.dame=0;
               f.dame2=0;
               vtemp.addElement(f);
               updateF(f);
  }
  
}
  if(debugmode|| debugLevel==7)  
  for( y=1;y<=GobanSize;y++){for( x=1;x<=GobanSize;x++)System.out.print(" "+fmap[x-1][y-1]);System.out.println("*");}  
for( x=1;x<=GobanSize;x++){
for( y=1;y<=GobanSize;y++){
    z=xytoz(x,y);
     int uchidame=0;
     int c1;
    c=z.c;
    for( j=0;j<z.a;j++){
    z1=xytoz(z.px[j],z.py[j]);
    c1=z1.c;
    if( c==0 && c1>0 )
        if(uchidame==0) uchidame=fmap[z1.x-1][z1.y-1]; else
           if(uchidame !=fmap[z1.x-1][z1.y-1]) uchidame=-1;
    // Only neighbours with both coordinates no smaller are paired, so each adjacent pair is added
    // once, from its lower-coordinate point.
    if(z.x<=z1.x && z.y<=z1.y )
     addfmap( fmap[z.x-1][z.y-1],fmap[z1.x-1][z1.y-1],vmap);

    }
}
}

vsemeai=new Vector( 30,10);
for( i=0;i<vmap.size();i++){
SEM f12=(SEM)(vmap.elementAt(i));
int  f1id=f12.fid1;
int f2id=f12.fid2;
// Two F ids below 300 touching each other form a candidate directly.
if(f1id<300 && f2id <300) putsemeai(f1id,f2id,vsemeai);
// A public region id at 500 or more links any two F objects of different colours that both touch
// it.
if(f2id>=500){
   for( ii=i+1;ii<vmap.size();ii++ ){
  SEM ff12=(SEM)(vmap.elementAt(ii));
   
   int ff1id=ff12.fid1;
   int ff2id=ff12.fid2;
   if( ff2id==f2id)
   if( f1id/100 != ff1id/100  ) 
       putsemeai(f1id,ff1id,vsemeai);
 
   }
}
}
for( ii=0;ii<vsemeai.size() ;ii++){
SEM s=(SEM)vsemeai.elementAt(ii);
f1=getFfromID(s.fid1);
F f2=getFfromID(s.fid2);
int tax1= 0,tax2=0,sotodame2=0,uchidame=0,sotodame1=0;
int nakadame1=f1.nakade/10;
int nakade1=f1.nakade%10;
int nakadame2=f2.nakade/10;
int nakade2=f2.nakade%10;
Vector v2=new Vector(100);

Vector v=f1.dameList();

for( i=0;i<v.size();i++){
Point p=(Point)v.elementAt(i);
int da=semeaiDameAttribute( p,f1,f2);

// Each shared liberty is flagged with falseEyeForce 16000, which uchidame tests later.
if(da==SEM.UCHIDAME){
  uchidame++;
  Z z2=xytoz(p.x,p.y);z2.falseEyeForce=16000;setFEC(z2);
}
if(da==SEM.SOTODAME){
sotodame1++;v2.addElement(p);
 }
}
   Vector v1=new Vector(100);
v=f2.dameList();
for(i=0;i<v.size();i++){
Point p=(Point)v.elementAt(i);
int da=semeaiDameAttribute( p,f2,f1);
if(da==SEM.SOTODAME) {
 sotodame2++;v1.addElement(p);
}
}
tax1=SemeaiTax(v1,f2.t);
tax2=SemeaiTax(v2,f1.t);
if(debugmode || debugLevel==5) {
Trace("nakadame1=",nakadame1);
Trace("nakada1=",nakade1);
Trace("nakadame2=",nakadame2);
Trace("nakada2=",nakade2);
Trace("Sotodame1=",sotodame1);
Trace("Sotodame2=",sotodame2);

Trace("uchidame=",uchidame); 
}
s.rc=Semeai.semeaiRace(sotodame1,nakadame1,nakade1,tax1,sotodame2,nakadame2,nakade2,tax2,uchidame);
if(debugmode || debugLevel==5) 
System.out.println( " semeai "  +s.fid1+" vs " +s.fid2+" rc="+s.rc);
vsemeai.setElementAt(s,ii);
}
return vmap.size();
}

/**
 * For an R with at most one liberty, stores its first listed liberty in atariPoint and returns
 * true.
 */
boolean DZM(Point p){
R r=ZtoR(p);int d=r.GetLiberty();
    if(d>1) return false;
    Point p1=r.GetZLiberty(0);
    atariPoint=p1;
    return true;
}
int SemeaiTax(Vector v,int atackteban){
int savestep=step;

int i,tax=0;
int rc;
Point p;
if(tax==0) return 0;

for(i=0;i<v.size();i++){
p=(Point)v.elementAt(i);
rc=ForcePlay(p,atackteban);
if(rc<0) { tax=100;break;}
 while(DZM(p )&& !(tax>=100)){
     tax++;
     if( ForcePlay(atariPoint,atackteban    )<0)  tax=100;
 }

}

while(step>savestep) ForceBack();
return tax;
}

/**
 * A painted point is NAKADAME. A point where the live F colours around it equal f1's colour is
 * SOTODAME. Otherwise it is UCHIDAME when any neighbour belongs to f2, else SOTODAME.
 */
int semeaiDameAttribute(Point p,F f1,F f2){
int n1=0,n2=0;
R r=ZtoR(p);
if(testg(p,G_PAINT))  return SEM.NAKADAME;
int t= f1.t;Z z=xytoz(p.x,p.y);
if(this.miaiRenrakuSpotSingle(z)==t) return SEM.SOTODAME;
for(int j=0;j<z.a;j++){
Z  z1=z.getNeighbourZ(j);
if(fmap[z1.x-1][z1.y-1]==f1.id) n1++;
if(fmap[z1.x-1][z1.y-1]==f2.id) n2++;
}
if(n2>0) return SEM.UCHIDAME;
else return SEM.SOTODAME;
}
void putSemeaiRelation(F f1,Vector vmap){
SEM sem;int i;
for(i=0;i<vmap.size();i++){
sem=(SEM)vmap.elementAt(i);

}
}

int getUnstableNeighbour(F f){
   return 1;
}

int abs(int x){
if(x>0) return x;
return -x;
}
/**
 * Manhattan distance.
 */
int distance(Point p1,Point p2){
return abs(p1.x-p2.x)+abs(p1.y-p2.y);
}
/**
 * Finds the stone of colour t nearest to pp by Manhattan distance whose F has that colour, keeping
 * the first in x-major order on ties, and returns its F or null.
 */
F  SearchOwner2(Point pp,int t){
int x,y,distancex=100,d;R r; F f1;         
Z z;Point p,nearest=null;
 for( x=1;x<=GobanSize;x++)
for( y=1;y<=GobanSize;y++){
 z=xytoz(x,y);
 if( z.c==t){
  p=new Point(z.x,z.y);
  r=ZtoR(z);
  f1=RtoF(r);
  if(f1.t==t){
    d=distance(p,pp);
   if(d<distancex){distancex=d;nearest=p;}
  }
  
 }
}if(nearest==null)  return null;
 
 return RtoF(ZtoR(nearest));
}
/**
 * The opponent ataris at zatari (false if that is illegal or self-atari), and t connects at ztugi
 * (false if illegal). The result is true when any point in v can then be caught in a ladder. All
 * moves are undone.
 */
boolean tugidefense (Point zatari,Point ztugi,int t,Vector v){
    boolean rc=true;R r1;
    if( ForcePlay(zatari,t^3)<0)  return false;
    r1=ZtoR(zatari);
    int d=r1.GetLiberty();
   
    if(d==1) {ForceBack();return false;}  
    if( ForcePlay(ztugi,t)<0) {
           ForceBack(); return false;
    }    
           rc=false;
           Point p;
           int savestep =step;
    for(int i=0;i<v.size();i++){
         p=(Point)v.elementAt(i);
          if(debugmode|| debugLevel==3) {SZ(p);System.out.println(" cansicho start");}
      
         if( canSichoCapture(p) ){ 
           rc=true;break;
           }
    }      
     while(step>savestep) Back();      
           ForceBack();
           ForceBack();
    return rc;

}


/**
 * Lists the t stones next to zatari and asks tugidefense; bodies with a dead opponent neighbour or
 * a border coordinate give false.
 */
boolean defense3(Point zbody,Point zatari,Point ztugi,int t ){
if(debugmode|| debugLevel==2) {SZ(zbody);SZ(zatari); SZ(ztugi);System.out.println("defense3 start");}
if( findMawariDead(ZtoR(zbody))!=null) return false; 
if(zbody.x==0||zbody.y==0) return false;

Z z3;Z z1; Vector v=new Vector(120);Point p1;int j;
z3=xytoz(zatari.x,zatari.y);
for(j=0;j<z3.a;j++){
z1=xytoz(z3.px[j],z3.py[j]);
p1=new Point(z3.px[j],z3.py[j]);
if(z1.c==t) v.addElement(p1);
}
       
 if (!tugidefense(zatari,ztugi,t,v)) return false;

 return true;
}

/**
 * Counts the R's liberties that are not flagged G_DAME.
 */
int protectedDame(R r){
Z z;
int n=r.GetLiberty();Point p;
  int rc=0;
  for(int i=0;i<n;i++){
       p=r.GetZLiberty(i);
       z=xytoz(p.x,p.y);
 if((z.g&G_DAME) ==0) rc++;
  }
return rc;
}
/**
 * False as soon as some neighbouring R has exactly one liberty without G_DAME.
 */
boolean isFET(Point p){
Z z;
Vector vr=new Vector(4);
z=xytoz(p.x,p.y);
for(int j=0;j<z.a;j++){
R r=ZtoR( xytoz(z.px[j],z.py[j]));
if( !vr.contains(r))
   vr.addElement(r);
}
for(int i=0;i<vr.size();i++){
  R r=  (R)vr.elementAt(i);
  if(protectedDame(r)==1) return false;
}
return true;
}
 
/**
 * Compares both sides of a cut at p: with the opponent of t on p, the TonTonEfect values for t at
 * the first neighbour of colour t and the first neighbour that is not t; minus the value for t's
 * own stone on p. Returns 0 when every neighbour is colour t.
 */
int connectEffect(Point p,int t){
int dif;int tcut=3-t;Z z,z1; Point p1=null,p2=null;
z=xytoz(p.x,p.y);
for(int j=0;j<z.a;j++){
z1=xytoz(z.px[j],z.py[j]);
if(z1.c==t){ if(p1==null) p1=new Point(z1.x,z1.y);}
else {if(p2==null) p2=new Point(z1.x,z1.y);}
}
if(p2==null) return 0;
this.ForcePlay(p,tcut);
 dif= this.TonTonEfect(p1,t)+TonTonEfect(p2,t);
this.ForceBack();
this.ForcePlay(p,t);
dif-=TonTonEfect(p,t);
this.ForceBack();
return dif;
}
/**
 * When exactly one of the R's liberties is territory and another liberty exists, t plays the last
 * non-territory liberty and the count goes one deeper; otherwise 0 is returned.
 */
int TonTonEfect(Point p,int t){
int        n=0;Point p2=null;
 R r=ZtoR(p);int d=r.GetLiberty();
for(int i=0;i<d;i++){
 Point p1=r.GetZLiberty(i);
 Z z1=xytoz(p1.x,p1.y);
 
 if((z1.g&G_TERITORY)>0 ) n++; else p2=p1;
}
if(n !=1 || p2==null)  return 0;

this.ForcePlay(p2,t);
n=1+TonTonEfect(p,t);
ForceBack();
return n;
}
/**
 * The opponent plays the attack point, the eye is reset to bare territory with G_PAINT cleared
 * around it, and chokeEye in eye mode decides before the move is undone.
 */
boolean isEyeLackHot(Point peye,Point attack,int t){
SZ(peye);Trace("iseyehot",1);
int k=ForcePlay(attack,3-t);
if(k <0) return false; 
Z z=xytoz(peye.x,peye.y);
z.g=G_TERITORY;setG(z);Z z1;
for(int j=0;j<z.a;j++){
z1=z.getNeighbourZ(j);
z1.g&=~G_PAINT;
setG(z1);
}
boolean rc=chokeEye( peye, t,true);

this.ForceBack();

return rc;

}
/**
 * True when no other liberty of the R stops the choke. The choke flag on the R guards the mutual
 * recursion with chokeEye against revisiting the same R. Territory liberties inside an R of at
 * least two points, nadcode 64, or a failed nested chokeEye all stop it.
 */
boolean choke(Point pr,Point pc) {

 if(debugmode || debugLevel==4) { SZ(pr);Trace(" choke run start",0);}
 R r=ZtoR(pr); int d=r.GetLiberty();

 if(d==1) return false;

 r.choke=true;updateR(r);
 Z z1;R r1;
 Point p1;
 boolean chokerc=true;

 for(int i=0;i<d;i++){
     p1=r.GetZLiberty(i);
     if(p1.x==pc.x && p1.y==pc.y) continue;
     z1=xytoz(p1.x,p1.y);
     r1=ZtoR(z1);
    if(testg(p1, G_TERITORY) && r1.n>=2){
      chokerc=false;
      break;
    }
  
     if(z1.nadcode==64) {
     chokerc=false;break;
     }
     if(  testg(p1,G_TERITORY) || (z1.GC()==r.t && abs(z1.pot)>=300))
         if(chokeEye(p1, r.t ,false)==false){
            chokerc=false;
            break;
      }
  }
  r.choke=false;
  updateR(r);

  return  chokerc;
 }
/**
 * Bit per neighbour slot, used to build the mask in surroundIslands.
 */
static final int[] jbit=new int[]{1,2,4,8};
Z  kado(Z p1 ,Z p2,Z p3){ // point diagonal to p3 across its neighbours p1 and p2
return xytoz(p1.x+p2.x-p3.x,p1.y+p2.y-p3.y);
}
 boolean KadoProtect(Z z ,int t){
Z z1,z2,z4;
for(int j=0;j<4;j++){
 z1=z.getNeighbourZ(j);
 z2=z.getNeighbourZ((j+1)%4);
 z4=kado( z1, z2,  z);
 if(z1.c==t && z2.c==t && z4.c!=0) {
 }
   
}
return false;
}

/**
 * Distinct stone R objects touching any point of r, excluding r itself.
 */
Vector surroundIslands(R r){
Vector v=new Vector(40);
for (int  i=0;i<r.vectorz.size();i++){
   Point p=(Point)r.vectorz.elementAt(i);
   Z z=xytoz(p.x,p.y);
   for(int j=0;j<z.a;j++){
       Z z1=z.getNeighbourZ(j);
       R r1=ZtoR(z1);
       if(r1.id!=r.id && r1.t !=0 && !v.contains(r1))
       v.addElement(r1);
   }
   
} 

return v;
}

/**
 * Sets bit j for neighbour slot j when that stone belongs to an R not seen in an earlier slot,
 * with R objects compared by their pz.
 */
int surroundIslands(Point p ){
 int jcode=0;
Vector v=new Vector(30);  
Z z=xytoz(p.x,p.y);
int rcount=0;
 for(int j=0;j<z.a;j++){
         Z z1=xytoz(z.px[j],z.py[j]);
         if(z1.c!=0){
           R r1=ZtoR(z1);
          if(v.contains(r1.pz)==false){
                 v.addElement(r1.pz);
                 jcode|=jbit[j];
                 rcount++;
              }
          } 
     }
return jcode;
  }

/**
 * In eye mode, true when a neighbouring R of colour t would be choked, and the point then loses
 * G_TERITORY and gains G_DAME. In the other mode, true only if no checked R escapes. Masks of 0,
 * 1, 2, 4 or 8 mean fewer than two distinct R objects and give false, as does any dead opponent
 * neighbour.
 */
boolean chokeEye(Point p ,int t,boolean eyeMode){
 boolean rrc=eyeMode==true?false:true;

Z z1;
Point p1;int j;
Z z=xytoz(p.x,p.y);
 if(debugmode || debugLevel==4) { SZ(p);System.out.println(" choke eye start mode="+eyeMode);}
 if(eyeMode && testg(p,G_PAINT)) return !testg(p, G_TERITORY);
 int jcode=surroundIslands(p);
 if(jcode<3 || jcode==4 ||jcode==8)  return false;

 for(j=0;j<z.a;j++){                    // a dead enemy string next to the point means no choke
     z1=z.getNeighbourZ(j);
     if(z1.c==3-t ){
           if(  (z1.g &G_DEATH)>0)       
              return   false;
     }
 }
 for(j=0;j<z.a;j++){
     int jx=jcode;
     if(jcode==0) break;
     jcode>>=1;
     z1=z.getNeighbourZ(j);
     p1=new Point(z1.x,z1.y);
    if( z1.c==t && (jx&1)!=0){
      R r1=ZtoR(p1);
      if(r1.choke==false){
          boolean rc1=choke(p1,p);
          if(eyeMode && rc1) {rrc=true;break;}
          if(eyeMode==false ){ if(rc1==false) {rrc=false;break;} }
       }
    }
}
if(eyeMode && rrc) {
if(debugmode ||  debugLevel==4) {SZ(z);System.out.println(" choke ");}
z.g&=~G_TERITORY;z.g|=G_DAME;setG(z);

}
return rrc;
}
/**
 * ORs the colours of neighbouring stones whose F is F_LIFE.
 */
int miaiRenrakuSpotSingle(Z z){
int tt=0;
for(int j=0;j<z.a;j++){
          Z z1=z.getNeighbourZ(j);
          if( z1.c!=0)
          if(ZtoF(z1).a==F_LIFE) tt|=z1.c;
      }
return tt;
}
/**
 * Looks two steps in direction (dx,dy): the middle point must be empty and the far one a stone
 * whose F is F_LIFE, and that stone's colour is returned.
 */
int miaiRenrakuSpot1(int x,int y,int dx,int dy){
Z z2;Z z1;
    z2=  xytoz(x+dx+dx,y+dy+dy);
    if(z2.c> 2) return 0;
    z1=  xytoz(x+dx,y+dy);
    if(z1.c>0) return 0;
   if(z2.c==0) return 0;
  
   if(  ZtoF(z2).a==F_LIFE)    return z2.c;
   return 0;
}
/**
 * Sets a colour's bit when at least two of the four directions reach a live F of that colour.
 * Example: live Black F objects two steps in x+ and y- give countB 2 and the result 1.
 */
int miaiRenrakuSpot(Point p){
 int  i;
 int countB=0,countW=0; 
 int rc=0;
 int colours[]=new int[4];
 Z z=xytoz(p.x,p.y);
 colours[0]=miaiRenrakuSpot1(p.x,p.y,1,0);
 colours[1]=miaiRenrakuSpot1(p.x,p.y,-1,0);
 colours[2]=miaiRenrakuSpot1(p.x,p.y,0,1);
 colours[3]=miaiRenrakuSpot1(p.x,p.y,0,-1);
for(i=0;i<4;i++){
if((colours[i]&1)==1) countB++;
if((colours[i]&2)==2) countW++; 
}

if(countB>1) rc|=1;
if(countW>1) rc|=2; 

return rc;
}
/**
 * For a stone R in atari, its owner extends on the liberty; if the result is still in atari with
 * more than two stones, the R is marked dead, fixed territory. Points with nadcode 15001 are left
 * as they are.
 */
void markTonTonDead(Point p){
          Z z=xytoz(p.x,p.y);
          if(z.nadcode==15001)   return;
           R r=ZtoR(p);int atacker=3-r.t;
           
           int dame=r.GetLiberty();
           if(dame>1) 
                       return;
             Point p1=r.GetZLiberty(0);
             int rc=ForcePlay(p1,r.t);
             if(rc<0) return;
             R r2=ZtoR(p1);
             if(r2.GetLiberty()==1  && r2.n>2) 
             SetAttribute(r,G_TERITORY+G_FIX+G_DEATH);
            
              ForceBack();
}
/**
 * When IsDMZ finds exactly one weak colour here, the point gets potential 700 toward the other
 * colour. That colour's F objects around the point are merged when the point touches at least two
 * distinct R objects.
 */
void hairenai(Point p){

int t=IsDMZ(p) ;
if(t==0 || t>2 ) return;
t=3-t;
Z z=xytoz(p.x,p.y);
z.pot=t==1?700: -700;
setPot(z);
int jcode=this.surroundIslands(p);
if(jcode<3 || jcode==4 ||jcode==8)  return;
F f1=null;
for(int j=0;j<z.a;j++){
   Z z1=xytoz(z.px[j],z.py[j]);
    if(j>0)  jcode>>=1;
    Point p2=new Point(z.px[j],z.py[j]);
    if(z1.c==t && (jcode&1)!=0 ){
      if(f1==null) f1=ZtoF(z1);else
      MergeFamily(f1,ZtoF(z1));
    }
}

}
   /**
    * Paints the empty, low-potential area reachable from f1's represent point and returns false if
    * any stone bordering that area belongs to an F other than f2 that is not F_LIFE. The c marks
    * are restored with restoreC.
    */
   boolean envelope(F f1 ,F f2){
   pw=null;
Vector V=new Vector(500);
boolean rc;
Point p=f1.represent();
f1.markC(0);

  Z z=xytoz(p.x,p.y);
PaintFamily( z,  V);
for(int i=0;i<V.size();i++){
p=(Point)V.elementAt(i);
Z z2=xytoz(p.x,p.y);z2.setC(0);
}
 rc=true;
for(int i=0;i<V.size();i++){
p=(Point)V.elementAt(i);
 z=xytoz(p.x,p.y);
for(int j=0;j<z.a;j++){
Z z1=z.getNeighbourZ(j);
if(z1.c !=0){
F f=RtoF(ZtoR(z1));
if(f.id !=f2.id) 
   if(f.a!= F_LIFE)   
   rc=false;
}}
}
   f1.restoreC();
   V=null;
   return rc;
   }
   /**
    * True when t can play p1 and some t stone next to p2 then falls to a ladder; the move is
    * undone.
    */
   boolean chokeDoor(Point p1,Point p2,int t){
   boolean rc=false;
   if(ForcePlay(p1,t)<0) return false;
   Z z2=xytoz(p2.x,p2.y);
   Z z1;
   for(int j=0;j<z2.a;j++){
     z1=z2.getNeighbourZ(j);
     if(z1.c==t){
        rc=canSichoCapture(new Point(z1.x,z1.y));
        if(rc) break;
     }
}
ForceBack();
return rc;
}
/**
 * The element's marker is offset by 20000, which scoreCalculation subtracts when choosing a yose
 * letter.
 */
int makeYoseElement(int t,Point p,int type){
Yose yy=new Yose(this,t);
yy.add(p,type);
return 20000+yy.getMarker();
}
/**
 * Repeats the test of pass 7 after Teire, whose G_FALSE marks may have changed it; doors that
 * still qualify get a yose element from getDoorYose.
 */
void addYoseDoor(){
Z z,z1;int sw;Point p;
for(int i=0;i<vectorDoor.size();i++){
XYA xya=(XYA)vectorDoor.elementAt(i);
z=xytoz(xya.x,xya.y);
  sw=0;
  for(int j=0;j<z.a;j++){
  z1=z.getNeighbourZ(j);                    
  if(z1.c==0) if((z1.g&(G_TERITORY+G_FALSE))==G_TERITORY) 
       sw++; 
  if(z1.c>0) if((z1.g&G_DEATH) >0 ) sw++;
  }
  if(sw!=0) {
     z.nadcode=15006;
     if(debugmode || debugLevel==8) {SZ(z);Trace("addYose1 ",z.getDoorYose());}
     p=new Point(xya.x,xya.y);
     z.yose=makeYoseElement(xya.t,p,z.getDoorYose());
    z.setGPH();     
  }
  
}
}
/**
 * Escape candidates are the liberties of neighbouring R objects with at most two liberties, placed
 * after r's own. For each one where escape3 succeeds, t plays it, the neighbour extends through
 * ForceTugi, and r is read again, recursing while it has more than two liberties. All moves are
 * undone.
 */
boolean atariEscape(R r){
    int i;
    Point p;
    R r1;
    int t=r.t;
    Point body=r.pz;
    Vector vr=new Vector(20);
    Vector vp=new Vector(20);
    Point pp[]=r.getLibertyList();
    for(i=0;i<pp.length;i++){
        vp.addElement(pp[i]);vr.addElement(r.pz);
    }
   int ii=vp.size();
   Vector v=surroundIslands(r);
  for(i=0;i<v.size();i++){
   r1=(R)v.elementAt(i);
  Point[] neighbourLiberties=r1.getLibertyList();
  if(neighbourLiberties.length<=2) 
    for(int k=0;k<neighbourLiberties.length;k++)
    if( vp.contains(neighbourLiberties[k])==false){
        vp.addElement(neighbourLiberties[k]);vr.addElement(r1.pz);
    }
  }
  boolean rc5=false;
  for(i=ii;i<vp.size();i++){
      p=(Point)vp.elementAt(i);
      Point pr=(Point)vr.elementAt(i) ;

      if(escape3(p,t ,r.pz  )){
     
          ForcePlay(p,t);
          rc5=ForceTugi(pr);
          if(rc5){
          if(ZtoR(pr).GetLiberty()>2){
              rc5=atariEscape(  ZtoR(body));
          }else rc5=true;
          ForceBack();
          }
          ForceBack();
          if(rc5) return true;
      }
  }
return false;
}
/**
 * True when t can play at p and pbody then cannot be caught in a ladder; the move is undone.
 */
boolean escape3(Point p,int t,Point pbody){

if(ForcePlay(p,t)<0) return  false;
boolean sa=false;
 sa=!canSichoCapture(pbody);
   ForceBack();
if(debugmode || debugLevel==2) {
SZ(p);
 System.out.println("escape3 "+sa);}
return sa;
}

/**
 * For an R with exactly three liberties, the attacker tries each one in turn. If the defender
 * cannot escape through either remaining liberty or through atariEscape, the tried point is kept
 * in r.protect and written back.
 */
boolean simpleAttack3(R r){
    Point[] pp=r.getLibertyList();
    Point body=r.pz;
    if(pp.length!=3) return false;
 
    boolean sa3=false;
    int td=r.t,ta=3-td;
    for(int i=0;i<3;i++){
      int   rc=ForcePlay(pp[i],ta);
        r.protect=pp[i];
         if(rc>=0){
          
          if(!escape3(pp[(i+1)%3],td,body) && !escape3(pp[(i+2)%3],td,body) && !atariEscape(r))
          sa3=true;
          
          ForceBack();
          
          if(sa3) break;
          }
          
    }
   if(sa3) updateR(r);
   return sa3;
}
 /**
  * Reads a board file. The first line is skipped, and each of the next 19 lines gives a row y.
  * Only the digits 1 (Black) and 2 (White) place stones, and any other character leaves the point
  * unchanged. A file that cannot be read throws UncheckedIOException.
  */
 public void LoadBan(File file)
  {int t,x,y;
   DataInputStream ds;
   InputStreamReader isr;BufferedReader ir;String w;
   
      
      try(FileInputStream fs=new FileInputStream(file)){
          ds     =new DataInputStream(fs);
          isr  =new InputStreamReader(ds);
          ir =new BufferedReader(isr);
          
          for( y=0;y<=GobanSize;y++){
              w=ir.readLine();
              if(w==null) return;
              if(y==0) continue;
              // Column x maps to board x+1, and shorter lines fill only their length. Stones are
              // placed with PlaceStone alone, so SetTeban is needed afterwards to build R objects.
              for(x=0;x<GobanSize && x<w.length();x++){
                  t=w.charAt(x)-'0';
                  if(t>2 || t<1) continue;
                  PlaceStone(x+1,y,t);
              }              
          }
        
      }catch(IOException e){
  throw new UncheckedIOException(e);
  }

}

/**
 * Sets or clears G_PAINT at p1.
 */
void setPaint(Point p1 , boolean req){
Z z1=xytoz(p1.x,p1.y);
if(req)
z1.g|=G_PAINT;
else
z1.g&=~G_PAINT;
setG(z1);
}
/**
 * Returns t plus a flag, with the first matching test deciding. 8 is added for an R whose a is 1
 * or whose n exceeds 2; 4 for a yose-stamped or territory point; 0 for a point held by t at
 * strength 300 or more, a dame, or anything else.
 */
int falsecheck(Point p1 ,int t){
 R r1;
 Z z1=xytoz(p1.x,p1.y);
 r1=ZtoR(z1);
  if(r1.a==1) return 8+t;
  if(z1.yose>10000) return 4+t; 
  if(z1.GC()==t && abs(z1.pot)>=300) return t;
 if(this.testg(p1,G_DAME)) return t;
  if(r1.n>2) return 8+t;
  if((testg(p1,G_TERITORY))) return 4+t; 
  
return t;
}

/**
 * Fills liberties around the body R to count how many moves it takes to choke it. Liberties
 * flagged 0 are played by t; two flagged 4 end the loop; one flagged 4 is played and counted; none
 * left means a dead neighbour is captured and its liberties counted. All moves are wound back to
 * the starting step.
 */
int getChokeEyes(R r){
Point body=r.pz;
int chokecount=0;
int t=r.t;
int  n;
int  d;
int savestep=step;
d =r.GetLiberty();

Point p=r.GetZLiberty(0);
boolean chokeProtect=false;

while(!chokeProtect){
if(tooMuchTime) throw new RuntimeException();
 r=ZtoR(body);
 d=r.GetLiberty();
 int ksw=0;
    while(ksw<2 && d>0 ){
   if(tooMuchTime) throw new RuntimeException();
       
       p=r.GetZLiberty(ksw);

       int n2=0;
       n=n2=falsecheck(p,t);

       if(n2>8) { ksw=2; continue;}

    if(n2<=4) { n=ForcePlay(p,n&3);
              r=ZtoR(body);
              d=r.GetLiberty();
              ksw=0;
              continue; }
       
              ksw++;
              if(d==1) break;
          } 
          if(ksw==2) chokeProtect=true;
          if(ksw==1 ){   p=r.GetZLiberty(0);n=ForcePlay(p,t);
           if(n>=0) chokecount++;
          }
         
          if(ksw==0){
             R rdead=findMawariDead(r);
             // With no dead neighbour to capture here, the process prints a trace and exits with
             // status 2.
             if(rdead==null) {Trace(" abort ",55);System.exit(2);}
             n=this.PunchOutDeadStone(rdead);
             chokecount+=n;
          }
    r=ZtoR(body);
  }
while(step>savestep) Back();
return chokecount;
}
/**
 * The opponent of t plays at z's point, and the choke counts of every neighbouring R of colour t
 * not already being choked are summed; the move is undone.
 */
int getChokeEyePoint(Z z ,int t){

int chokeCount=0;
Point p=new Point(z.x,z.y);


int t2=3-t;
if(this.ForcePlay(p,t2)<0) return 0;
R r1;
for(int j=0;j<z.a;j++){
 Z z1= z.getNeighbourZ(j);
     if(z1.c==t){
       r1=ZtoR(z1);
       if(r1.choke) continue;
       chokeCount+=getChokeEyes(r1);
     }
}
ForceBack();
return chokeCount;
}

/**
 * For each colour with at least two distinct non-dead neighbouring F objects, the choke reading
 * runs from both sides of the point: once with the opponent on it, and once with that colour's own
 * stone on it.
 */
void markConnectYose(Point p){
 Vector v=new Vector(4);
  
R r;Z  z1,z; int j;
  z=xytoz(p.x,p.y);
     int[] tt=new int[3];
    tt[0]=0;tt[1]=0;tt[2]=0;
    for(j=0;j<z.a;j++){
       z1=z.getNeighbourZ(j);
       if(z1.c!=0){
         F f1= ZtoF(  z1);
         if(v.contains(f1)==false){
             v.addElement(f1);
             if((z1.g&G_DEATH)<=0) tt[f1.t]++;
         }    
       }
     }
for(int t=1;t<=2;t++){
 if(tt[t]>1){
       Z z2=z;
       getChokeEyePoint(z2,t); 
       if(ForcePlay(new Point(z2.x,z2.y),t)<0) continue;
       r=ZtoR(z2); 
       getChokeEyes(r);
       ForceBack();
 
     }      
}
}

// marks the analysis as over time after 2.5 seconds
@Override
public void run() {
// The finally block sets the flag even when the sleep is interrupted, so an interrupt ends the
// time budget at once.
try {
Thread.sleep(2500);
} catch (InterruptedException e) {
return;
}finally
 {
tooMuchTime=true;

}

}
}
