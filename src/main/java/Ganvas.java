/*
 * Runs one level of a tile game: a position moves over a 30 by 22 grid of 20-pixel tiles read from
 * a resource, while a background thread requests a repaint every 100 ms. Each paint call is one
 * game tick. It moves and bounces the position, draws the nearby tiles into an offscreen buffer,
 * then applies the effect of the tile underneath. The game stops when chances reach zero or when
 * every code-5 tile has been taken.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class Ganvas extends Canvas implements Runnable{
	int width,height;
	String level;
	Loader loader;
	Image img;
	Graphics bufferGraphics;
	int xpos,ypos,xdrift,ydrift;
	int[][] levelboden;
	Thread thread;
	/**
	 * chances starts at 5 and gains one for every ten code-1 tiles collected, counted by
	 * pointsSinceChance.
	 */
	int points,pointsSinceChance,chances;
	/**
	 * keyout is true while the position is on a code-7 tile, and it blocks key input.
	 */
	boolean running=true,won=false,keyout=false;
	int flags=0;
	
	public Ganvas(Loader loader,String level){
		this.level=level;
		this.loader=loader;
		width=this.getWidth();
		height=this.getHeight();
		// The buffer is 80 pixels larger in each direction and is drawn at -40,-40, so buffer
		// coordinates equal screen coordinates plus 40.
		img = Image.createImage(this.width + 80 , this.height + 80);
	    bufferGraphics = img.getGraphics();
	    levelboden=new int[30][22];
		xdrift=0;
		ydrift=-5;
		xpos=320;
		ypos=340;
		chances=5;
		thread = new Thread(this);
		loadLevel();
		thread.start();
	}

	public void run(){
		while (running){
			try
			{    
				// Each loop pass triggers one paint, which advances the game; clearing running
				// ends the loop after the current sleep.
				Thread.sleep(100); 
				repaint();
			}
			catch (Exception e)
			{    
			}  
		}
	}
	
	public void keyPressed(int keyCode) {
		if (!keyout){
			// raw navigation key codes: -3 left, -4 right, -2 down
			if (keyCode == -3)xdrift--;
			if (keyCode == -4)xdrift++;
			// Clearing running stops the thread loop before the form is shown again, so no further
			// ticks run.
			if (keyCode == -2){
				running=false;
				Display.getDisplay(loader.midlet).setCurrent(loader);
			}
		}
	}
	
	public void loadLevel(){
		try{
			InputStream in;
			in = Ganvas.class.getResourceAsStream(level);
			for (int i=0;i<30;i++){
				for(int j=0;j<22;j++){
					// Bytes fill the grid column by column, with x outer and y inner. A read past
					// the end gives -1, which matches no tile code, so nothing is drawn for that
					// cell. Code-5 cells are counted here as the flags to collect.
					levelboden[i][j]=in.read();
					if (levelboden[i][j]==5)flags++;
				}
			}
			in.close();
		}
		catch (Exception e){System.out.println(e);}
	}
	
	public void paint(Graphics g){

		int bottomxstart=0,bottomystart=0,linenumbery=0,linenumberx=0,viewx=0,viewy=0,xrelpos=0,yrelpos=0;
		
		this.bufferGraphics.setColor(0x000000);
		this.bufferGraphics.fillRect(0,0,this.width + 80,this.height + 80);
			
		// The position is clamped to 0..599 and 0..439, the pixel size of 30 and 22 tiles, and the
		// matching drift changes sign so the position bounces.
		xpos+=xdrift;
		ypos+=ydrift;
		if (xpos < 0){
			xpos=0;
			xdrift=-xdrift;
		}
		if (ypos < 0){
			ypos=0;
			ydrift=-ydrift;
		}
		if (xpos > 599){
			xpos=599;
			xdrift=-xdrift;
		}
		if (ypos > 439){
			ypos=439;
			ydrift=-ydrift;
		}
	
		bottomxstart=xpos/20*20;
		bottomystart=ypos/20*20;
		viewx=bottomxstart-this.width/2;
		viewy=bottomystart-this.height/2;
		
		linenumberx=viewx/20*20;
		linenumbery=viewy/20*20;
		// Division truncates toward zero, so for a view origin at or left of zero this steps one
		// more tile to the left.
		if (linenumberx <=0)linenumberx-=20;
		if (linenumbery <=0)linenumbery-=20;
		
		// Example: a 240 by 320 screen at position 320,340 gives origins 200,180, so 6 tiles are
		// drawn on each side horizontally and 8 vertically around tile 16,17.
		int counterx=(bottomxstart-linenumberx)/20;
		int countery=(bottomystart-linenumbery)/20;
		
		int tilehorpos=xpos/20;
		int tilevertpos=ypos/20;
		
		for (int i=tilehorpos-counterx;i<=tilehorpos+counterx;i++){
			for (int j=tilevertpos-countery;j<=tilevertpos+countery;j++){
				xrelpos=i-(tilehorpos-counterx);
				yrelpos=j-(tilevertpos-countery);
				int xpaint=linenumberx-xpos+this.width/2+(xrelpos*20)+30;
				int ypaint=linenumbery-ypos+this.height/2+(yrelpos*20)+30;
				
				// Indices -1 and 30 across, and -1 and 22 down, form the border ring drawn with
				// the rand image.
				if((i == -1) && (j >= -1 && j <= 22)){this.bufferGraphics.drawImage(loader.rand, xpaint, ypaint, 0);}
				if((i == 30) && (j >= -1 && j <= 22)){this.bufferGraphics.drawImage(loader.rand, xpaint, ypaint, 0);} 
				if((j == -1) && (i >= -1 && i <= 30)){this.bufferGraphics.drawImage(loader.rand, xpaint, ypaint, 0);}
				if((j == 22) && (i >= -1 && i <= 30)){this.bufferGraphics.drawImage(loader.rand, xpaint, ypaint, 0);}
				
				if((i >= 0 && i <= 29) && (j >= 0 && j <= 21)){
					if (levelboden[i][j]==0)this.bufferGraphics.drawImage(loader.boden, xpaint, ypaint, 0);
					
					if (levelboden[i][j]==1)this.bufferGraphics.drawImage(loader.point, xpaint, ypaint, 0);
					if (levelboden[i][j]==2)this.bufferGraphics.drawImage(loader.spreader, xpaint, ypaint, 0);
					if (levelboden[i][j]==3)this.bufferGraphics.drawImage(loader.stein, xpaint, ypaint, 0);
					if (levelboden[i][j]==4)this.bufferGraphics.drawImage(loader.pirat, xpaint, ypaint, 0);
					if (levelboden[i][j]==5)this.bufferGraphics.drawImage(loader.fahne, xpaint, ypaint, 0);
					if (levelboden[i][j]==6){
						this.bufferGraphics.setColor(0x000000);
						this.bufferGraphics.fillRect(xpaint,ypaint,20,20);
					}
					if (levelboden[i][j]==7)this.bufferGraphics.drawImage(loader.all, xpaint, ypaint, 0);
							
				}
			}
		}
		// The xpo image is drawn at a fixed buffer position; only the map shifts under it.
		this.bufferGraphics.drawImage(loader.xpo,this.width/2+20,this.height/2+20,0);
		
		if ((tilehorpos >=0 && tilehorpos < 30) && (tilevertpos >=0 && tilevertpos < 22)){
			// A code-1 tile scores a point and is cleared, so it counts only once.
			if (levelboden[tilehorpos][tilevertpos]==1){
				points++;
				pointsSinceChance++;
				if (pointsSinceChance > 9){
					chances++;
					pointsSinceChance=0;
				}
				levelboden[tilehorpos][tilevertpos]=0;
			} 
			if (levelboden[tilehorpos][tilevertpos]==2){
				Random r = new Random(System.currentTimeMillis());
				// Each drift component becomes a random value from -4 to 4.
				xdrift=r.nextInt(9)-4;
				ydrift=r.nextInt(9)-4;	
			}
			if (levelboden[tilehorpos][tilevertpos]==3){
				ydrift=-ydrift;	
			}
			// Codes 4 and 6 cost a chance and restart at the start position with upward drift;
			// horizontal drift is kept.
			if (levelboden[tilehorpos][tilevertpos]==4 || levelboden[tilehorpos][tilevertpos]==6){
				chances--;
				xpos=320;
				ypos=340;
				ydrift=-5;
				if (chances==0)running=false;
			}
			if (levelboden[tilehorpos][tilevertpos]==5){
				flags--;
				levelboden[tilehorpos][tilevertpos]=0;
				if (flags<=0){
					running=false;
					won=true;
				}
			}
			// keyout is updated only while the position is inside the grid.
			if (levelboden[tilehorpos][tilevertpos]==7){
				keyout = true;
			}
			else {keyout=false;}
		}

		if (won){
			this.bufferGraphics.setColor(0x000000);
			this.bufferGraphics.fillRect(0,0,this.width + 60,this.height + 60);
			this.bufferGraphics.setColor(0x0000ff);
			this.bufferGraphics.drawString("Level Completed",50,70,0);		
		}
		// Drawing at -40,-40 crops away the buffer's 40-pixel margin.
		g.drawImage(img,-40,-40,0);
	}
}
