/*
 * Builds the level menu. It loads the tile images once, fills an exclusive choice list from the
 * levs.ini resource, and on Load starts a Ganvas with the chosen entry as its level resource path.
 * Ganvas reads these images and uses this form and its midlet to return here.
 */
import java.io.InputStream;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

class Loader extends Form implements CommandListener{
	ChoiceGroup levelList;
	Command loadCommand = new Command("Load",Command.BACK,1);
	MIDlet midlet;
	/**
	 * Images read by Ganvas to draw tiles, the border and the xpo marker.
	 */
	Image all,boden,fahne,point,rand,spreader,xpo,stein,pirat;
	public Loader(MIDlet midlet){
		super("Load Mpoint Level");
		this.addCommand(loadCommand);
	    this.setCommandListener(this);
		this.midlet = midlet;
		levelList=new ChoiceGroup("Level list: ",ChoiceGroup.EXCLUSIVE);
		try{
			this.all = Image.createImage("/all.png");
			this.boden = Image.createImage("/boden.png");
			this.fahne = Image.createImage("/fahne.png");
			this.point = Image.createImage("/point.png");
			this.rand = Image.createImage("/rand.png");
			this.spreader = Image.createImage("/spread.png");
			this.xpo = Image.createImage("/xpo.png");
			this.stein = Image.createImage("/stein.png");
			this.pirat = Image.createImage("/pirat.png");
		}
		catch (Exception e) { System.out.println(e);}
		loadFiles();
		this.append(levelList);	
	}
	
	public void loadFiles(){
		try{
			InputStream in;
			in = Mpoint.class.getResourceAsStream("levs.ini");
			int i=0;
			String text="";
			while ((i=in.read())!=-1){
				// Each carriage return ends an entry, so text after the last one is not appended.
				// Every other byte is added as a one-byte String.
				if (i==13){
					// skip the line feed after the carriage return
					in.read();
					levelList.append(text,null);
					text="";
				}
				else text += new String(new byte [] {(byte)i});
			}			
			in.close();
		}
		catch (Exception e){}
	}
	public void commandAction(Command c, Displayable d) {
		if (c == loadCommand){
			// The selected entry text is passed unchanged as the resource path that Ganvas opens.
			String levfile = levelList.getString(levelList.getSelectedIndex());
			Ganvas canvas = new Ganvas(this,levfile);
			Display.getDisplay(midlet).setCurrent(canvas);
		}
	
	}
}
