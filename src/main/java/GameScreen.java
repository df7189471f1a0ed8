/*
 * Runs the whole game screen as a state machine on a full-screen canvas, from logo, title and
 * resource loading through the main menu, its help, options, credits and exit pages, the story
 * intro, a splash loader, the game world and the ending. A thread started at construction repaints
 * every frameDelay milliseconds. Each paint dispatches on state, and the draw methods count frames
 * and move on by calling setState, which resets frame and does each state's setup. Keys go to the
 * world in game state and otherwise drive menu navigation. Music is shared through currentSound,
 * pendingSound and optionValues[0], and the save lives in record 1 of a record store.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public class GameScreen extends FullCanvas implements Runnable{
	//普通状态
	private VillageCanvas world=null;	// 地图对象
	/**
	 * Set when Continue is chosen; drawSplash consumes it at frame 24 to read the save into the
	 * new world.
	 */
	boolean loadPending=false;
	protected Font font=Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private int lineHeight=font.getHeight();
	private int frame=0;	//桢
	/**
	 * Holds one of the constants below; drawState, keyPressed and setState all switch on it.
	 */
	private byte state=0;		// 0=呼吸状态,1=Splash ,2=等待加载游戏，3=主菜单
										//4=资源加载，5运行状态
										//6：鸣谢
									   //8：帮助
									   // 9：设置
	final byte logoState=0,titleState=1,loadingState=2,
	menuState=3,splashState=4,gameState=5,
	aboutState=6,thanksState=7,helpState=8,
	optionsState=9,exitState=10,introFadeState=11,spareState=12, endingState=13;
	/**
	 * Six tracks, filled by updateLoadProgress at progress 31 and 32; setState picks the index for
	 * each state.
	 */
	private Sound[] sounds;
	/**
	 * Index last passed to playSound, or -1 once stopSound has stopped a loaded track.
	 */
	private int currentSound;
	/**
	 * Track that showNotify restarts when the canvas is shown again; -1 means none.
	 */
	int pendingSound;
	int dialogTimer;
	int pressCount=0;
	protected int screenWidth;			// 窗口的宽
	protected int screenHeight;		// 窗口的高
	private Thread animThread=null;	// 动画线程
	/**
	 * Milliseconds slept between repaints: 10 normally and 8 while credits scroll.
	 */
	private long frameDelay=0L;		// 延迟时间
	private boolean running=false;		// 运行标记
	/**
	 * Counts loading steps from 0; updateLoadProgress acts at 28, 31, 32 and 34.
	 */
	private int loadProgress;				//进度
	private int menuIndex =0;					
	private String[] creditLines=null;		// 制作组名单
	private int creditScrollY=0;			// Y
	private int creditHeight=0;				// 工作名单长度
	private int margin=5;

	private String[] thanksLines=null;
	/**
	 * textTopLine and textEndLine bound the half-open range of pageLines drawn in help text mode.
	 */
	private int textTopLine;
	private int textEndLine;
	private int linesPerPage=0;
	private String[] pageLines=null;
	private int textY=0;
	/**
	 * 0 shows the help item list; 1 shows the paged text of the chosen item.
	 */
	private int textMode;
	
	
	private ImageSheet logoImages;
	private ImageSheet titleImages;
	
	String[] menuItems = new String[] {
		"新游戏",
		"读  取",
		"设  定",
		"帮  助",
		"关  于",
		"退  出"
	};
	private String[][] optionItems = new String[][] {
		{"音效:  ", "开启", "关闭" }
	};	
	/**
	 * Only index 0 is read: 0 means sound on (playSound plays only then) and 1 means off.
	 * drawOptions shows optionItems[0][value+1].
	 */
	private int[] optionValues = new int[] { 0, 0, 0 };
	private String[] helpItems = { "按键响应", "客服" };
	private String[] descriptionTexts = {
			"应用描述：\n伟大的地狱之主，魔王路西非尔与众神之间的战斗已持续了千年，在这次神魔大战的尾声，信奉光明的圣龙骑士终于打破了平衡，手持神之武器的勇士不仅消灭了如潮般的魔物，甚至奇迹般得重创了魔王路西非尔。\n使用规则：\nARPG模式，即时战斗，流畅爽快，多种道具，多种装备，多种自定义技能升级路线\n左功能键：弹出系统菜单/确认\n右功能键：弹出人物菜单/取消\n方向中间键： 主魔法攻击/对话/确认\n数字键9： 副魔法攻击\n数字键0： 地图开关\n按键7：   背包栏与其他装备交易栏的切换\n方向键上:\n光标上移或人物上移\n方向键下:\n光标下移或人物下移\n方向键左:\n光标左移或人物左移\n方向键右:\n光标右移或人物右移\n\n",
			"客服电话:\n000-00000000\n客服邮件:\nsupport@publisher.example\n" };
	private String[] storyLines;
	protected boolean reloadMode;
	private boolean introDone;
	private String[] endingLines;
	private boolean noSaveFound=false;
	/**
	 * 构造函数
	 */
	public GameScreen() {
		initialize();
	}
	/**
	 * 建立函数
	 */
	private void initialize() {
		
		logoImages=new ImageSheet("/logo", 3, 1);
		titleImages=new ImageSheet("/title", 1, 1);
		frame=0;
		screenWidth=getWidth();		// 取得画布的宽
		screenHeight=getHeight();		// 取得画布的高
		sounds=new Sound[6];
		currentSound=-1;
		pendingSound=-1;
		reloadMode=false;
		introDone=false;
		
		frameDelay=10L;
		textMode=0;
		// Loads the logo sheet before the thread starts painting. stopSound does nothing here
		// because currentSound is still -1.
		setState(logoState);
		running=true;
		animThread=new Thread(this);
		animThread.start();
	}
	
	private void updateLogo()
	{
		logoImages.load();
	}
	
	/**
	 * frame is incremented after drawing, so a state entered during a draw gets frame reset to 0
	 * and then raised to 1. Its first draw therefore sees frame 1, for example the title right
	 * after the logo's frame 30.
	 */
	protected void paint(Graphics g) {
		//设置g的字体
		g.setFont(font);
		drawState(g);
		frame++;
		if (frame>=32767) {
			frame=0;		// 桢
		}
		
	}
/**
 * 绘制状态完成相应状态的绘制
 * @param g
 */
	private void drawState(Graphics g) {
		// In game state the world's logic update runs on the paint thread, once per frame, before
		// it is drawn.
		switch (state) {
		case logoState:
			drawLogoScreen(g);
			break;
		case titleState:
			drawTitleScreen(g);
			break;
		case loadingState:
			drawLoadingScreen(g);
			break;
		case menuState:
			drawMainMenu(g);
			break;
		case splashState:
			drawSplash(g);
			break;
		case gameState:
			world.updateWorld();
			drawWorld(g);
			break;
		case aboutState:			
			drawCredits(g);
			break;
		case thanksState:
			drawThanks(g);
			break;
		case helpState:
			drawHelpMenu(g);
			break;
		case optionsState:
			drawOptions(g);
			break;
		case introFadeState:
			drawStoryFade(g);
			break;
		case endingState:
			drawEndingFade(g);
			break;
		}
		
	}
	private void drawWorld(Graphics g) {
		world.paint(g);
		
	}
	private void drawSplash(Graphics g) {
		// With no save found, this shows a message until frame 34. It then restarts the splash
		// state in reload mode, which ends at frame 30 back in the menu instead of the game.
		if (noSaveFound&&frame<=34) {
			
			g.setColor(0x000000);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setColor(0xffffff);
			g.drawString("没有记录", screenWidth/2, screenHeight/2-font.getHeight()/2, Graphics.HCENTER|Graphics.TOP);
			if (frame==34) {
				reloadMode=true;
				setState(splashState);
				noSaveFound=false;
			}
			return;
		}
		g.setColor(0x000000);
		g.fillRect(0, 0, screenWidth, screenHeight);
		
		g.setColor(0xaa);
		
		// In reload mode each frame advances loadProgress by one. The step at 28, which reloads
		// the title image that the menu draws, runs just before frame 30 returns to the menu, so
		// steps 31 and up are not reached here.
		if (reloadMode) {
			Runtime.getRuntime().gc();
			updateLoadProgress();
		}else{
			world.onPhaseChange(frame);			
		}
		// Reads the save only once, at frame 24, after the world exists and after frame 23, where
		// resumeLevel skips the level's reload while loadPending is set. A true result means no
		// save, and the splash then shows the message from frame 25 to 34.
		if (loadPending&&frame==24) {
			noSaveFound=loadGame();
			loadPending=false;
		}
		// The sprite cycles frames 4, 5 and 6 and moves 3 px per frame over a 90 px track (30
		// frames × 3). The bar grows to the same 90 px by frame 30.
		world.playerSprite.drawFrame(g, 4+frame%3, (screenWidth-(30*3))/2+frame*3, screenHeight/2);
		g.setClip(0, 0, screenWidth, screenHeight);
		g.fillRect((screenWidth-(30*3))/2, screenHeight/2+20, 3*frame, 8);
		g.setColor(0xff);
		// Inner bar is inset 2 px on each side, hence width 3*frame-4 and height 4.
		g.fillRect((screenWidth-(30*3))/2+2, screenHeight/2+20+2, 3*frame-4,8-4);
		if (frame==30&&!reloadMode) {
			setState(gameState);	
		}else if (frame==30&&reloadMode) {
			reloadMode=false;
			Runtime.getRuntime().gc();
			setState(menuState);
		}
		
	}
	protected void setState(byte state) {
		// Every state change stops the current track and restarts the frame count at 0.
		stopSound();
		this.state=state;
		frame=0;
		
		switch (state) {
		case logoState:
			updateLogo();
			break;
		case loadingState:
			loadProgress=0;
			break;
		// Entering the menu plays track 0 and clears introDone, so help and options back out to
		// the menu. It also wraps the story text that both fade screens use for layout.
		case menuState:	
			pendingSound=0;
			playSound(0, 0);
			introDone=false;
			dialogTimer=0;
			storyLines=SealOfDark.instance.wrapText("地狱魔王路西非尔想要\n打开地狱与人间交汇点\n的那道封印占领人间。\n光明一方来了一个叫圣\n骑士的人。为了将魔王\n赶回了地狱，并再度封\n印交汇点，我们的勇士\n开始了他的封印之战。",
					screenWidth, font);	
			Runtime.getRuntime().gc();
			menuIndex =0;
			break;
		// world must already exist here: both this setup and drawSplash use its player sprite.
		case splashState:
			
			Runtime.getRuntime().gc();
			loadProgress=0;
			world.playerSprite.load();
			break;
		// Track follows the level: 0 gives track 2, 1 to 3 give track 3, 6 to 8 give track 4, and
		// 9 or 10 give track 5. Other ids leave music stopped. introDone=true lets help and
		// options return to the game.
		case gameState:
			int id = world.levelId;
			stopSound();
			if (id == 0) {
				pendingSound = 2;
				playSound(2, 0);
			} else if ((id == 1) || (id == 2) || (id == 3)) {
				pendingSound = 3;
				playSound(3, 0);
			} else if ((id >= 6) & (id <= 8)) {
				pendingSound = 4;
				playSound(4, 0);
			} else if ((id == 9) || (id == 10)) {
				pendingSound = 5;
				playSound(5, 0);
			}
			introDone = true;
			if (world.inHelp) {
				world.inHelp = false;
			}
			break;
		// creditHeight is the block's total height. For example 12 lines at lineHeight 14 give
		// 12×16=192. Scrolling starts with the block just below the screen.
		case aboutState:
			
				creditLines =SealOfDark.instance.wrapText(
						"示例发行商-暗黑封印之圣龙骑士" + "\n" +
						"版本：V 1.0" + "\n" +
						"\n" +
						"发行：" + "\n" +
						"示例发行商中国地区独家发行" + "\n" +
						"www." + "publisher" + "." + "example" + "\n" +
						"\n" +
						"内容提供：" + "\n" +
						"示例工作室" + "\n" +
						"www." + "studio" + "." + "example" + "\n" +
						"\n", 
						screenWidth - margin * 2, font);
				
				creditHeight = ((lineHeight + 2) * creditLines.length);
				creditScrollY = screenHeight;
			break;
		case thanksState:
			thanksLines=SealOfDark.instance.wrapText(
					"感谢使用示例工作室产品!" + "\n" +
					"请访问" + "\n" +
					"game.studio.example" + "\n" +
					"加入示例工作室获得更多娱乐",
					screenWidth - margin * 2,
					font);
			break;
		case helpState:
			menuIndex =0;
			textMode=0;
			textY=10;
			break;
			
		case optionsState:
			menuIndex =0;
			break;

		// A fresh world is built here because the splash that follows the story uses it.
		case introFadeState:
			pendingSound= 0;
			playSound(pendingSound, 0);
			Runtime.getRuntime().gc();
			world=new VillageCanvas(this);
			
		break;		
		// Plays the ending track and wraps the ending text to screenWidth-2.
		case endingState:
			pendingSound = 1;
			playSound(pendingSound, 0);

			endingLines =SealOfDark.instance.wrapText(
			"地狱魔王路西非尔终于\n死在光明圣龙骑士的宝\n剑之下。新的封印再次\n出现在这个大地之上。\n为了和平，光明圣龙骑\n士将永远存在于我们的\n身边。几百年来的封魔\n之战将一直延续下去。",
						
							screenWidth -2,
							font);			
			break;
		}
		
	}
	/**
	 * Shows logo sheet frame 0 centred on white for 30 frames, then moves to the title. The null
	 * check skips drawing while that frame is absent.
	 */
	private void drawLogoScreen(Graphics g) {
		g.setColor(0xffffff);
		g.fillRect(0, 0, screenWidth, screenHeight);
		if (logoImages.frames[0]!=null) {
			logoImages.drawFrame(g,0 , screenWidth/2 - logoImages.frames[0].getWidth()/2, (screenHeight-logoImages.frames[0].getHeight())/2);	
		}
		
		if (frame>=30) {
			setState(titleState);
		}
		
	}
	/**
	 * Same layout with logo sheet frame 1; after 30 frames it moves to loading.
	 */
	private void drawTitleScreen(Graphics g) {
		g.setColor(0xffffff);
		g.fillRect(0, 0, screenWidth, screenHeight);
		if (logoImages.frames[1]!=null) {
			logoImages.drawFrame(g, 1, screenWidth/2 - logoImages.frames[1].getWidth()/2, (screenHeight-logoImages.frames[1].getHeight())/2);			
		}
		if (frame>=30) {
			setState(loadingState);
			return;
		}
		
	}
	private void drawLoadingScreen(Graphics g) {
		// Starting y vertically centres the image, the 31 px of rules and gaps, and two text
		// lines.
		int y=(screenHeight-lineHeight*2-31-logoImages.frames[2].getHeight())/2;
		g.setColor(0xffffff);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setColor(0x72bc);
		logoImages.drawFrame(g, 2, screenWidth/2-logoImages.frames[2].getWidth()/2, y);		
		g.setClip(0, 0, screenWidth, screenHeight);
		y+=logoImages.frames[2].getHeight()+3;
		g.fillRect(4+16, y, screenWidth-8-32, 2);
				y+=2+2;
		// 网址
		  g.setColor(0x000000);
		 g.drawString("www.studio.example", 
		 			screenWidth / 2,
		  			y, Graphics.HCENTER | Graphics.TOP);
		// "loading"
		y+=lineHeight+6;
		
		// progress
		updateLoadProgress();
		 g.drawString("加载中", 
		 			screenWidth / 2,
		 			y,
		 			Graphics.HCENTER | Graphics.TOP);
		y+=lineHeight+4;
		// progress bg
		g.setColor(0xffffff);
		g.fillRect(4+16+3, y, screenWidth-8-32-6, 7);						
		// progress bar
		g.setColor(0x72bc);
		// The width works out to loadProgress*(screenWidth-46)/34, so the bar is full at 34. For
		// example, with width 176 the inner track is 130 px, and progress 17 gives 65 px.
		g.fillRect(4+16+4, y, 4+16+3+loadProgress*(screenWidth-8-32-6)/34-(4+16+3), 7 );

		g.setColor(0x000000);
		g.drawRect(4+16+3, y-1, screenWidth-8-32-6, 8 );		
	}
	/**
	 * Only the selected item is drawn, centred at a fixed x, with a white outline and black text.
	 */
	private void drawMainMenu(Graphics g) {		
		if (titleImages.frames[0]!=null) {
			g.drawImage(titleImages.frames[0],0,0,Graphics.TOP|Graphics.LEFT);			
		}	
			drawOutlinedText(g,
					menuItems[menuIndex],
					4+font.stringWidth("新游戏")/2,
		  			screenHeight - font.getHeight()-3,
		  			Graphics.HCENTER | Graphics.TOP,
		  			0xffffff,
		  			0x000000 );
		
	  	g.setColor(0xffffff);
		// draw the up and down cursors 
		if (menuIndex > 0 && frame%7 < 5) {
			drawArrowUp(g,
			 			4+font.stringWidth(menuItems[0])+5,
			 			screenHeight - font.getHeight()+1 );
		}
		
		if (menuIndex < 5 && frame % 7 < 5) {
			 drawArrowDown(g,
			 			4+font.stringWidth(menuItems[0])+5,
			 			screenHeight - font.getHeight() + 6 );
		}
		
	}
	/**
	 * Scrolls up 1 px per frame. Once creditScrollY is no longer above -creditHeight, the whole
	 * block has left the top and it restarts from the bottom.
	 */
	private void drawCredits(Graphics g) {
		g.setColor(0x000000);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setColor(0xffffff);
		if (creditLines==null) {
			return;
		}
		for(int i=0;i<creditLines.length;i++)
			g.drawString(creditLines[i],screenWidth/2,creditScrollY+i*(lineHeight+2),Graphics.HCENTER|Graphics.TOP);
		if (creditScrollY>-creditHeight) {
			creditScrollY--;
		}else{
			creditScrollY=screenHeight;
		}
	}
	
	/**
	 * List mode highlights menuIndex in white and draws the others grey. Text mode draws pageLines
	 * from textTopLine up to but not including textEndLine.
	 */
	private void drawHelpMenu(Graphics g) {
		if (textMode==0) {
			g.setColor(0x000000);
			g.fillRect(0, 0, screenWidth, screenHeight);
			for(int i=0;i<helpItems.length;i++)
			{
				if (menuIndex==i) {
					g.setColor(0xffffff);
				}else{
					
					g.setColor(0xbbbbbb);			
				}
				g.drawString(helpItems[i],screenWidth/2,textY+i*(lineHeight+2),Graphics.HCENTER|Graphics.TOP);
			}			
		}else{
			g.setColor(0x000000);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setColor(0xffffff);
			for(int i=textTopLine;i<textEndLine;i++)
			{
				g.drawString(pageLines[i],margin,textY+(i-textTopLine)*(lineHeight+2),Graphics.LEFT|Graphics.TOP);
			}						
		}
	}
	private void drawThanks(Graphics g)
	{
		if (thanksLines == null)
	    {
	      System.out.println("-----game end------");
	      return;
	    }
		try{
			// Centres the block vertically, using lineHeight+2 per line.
			int y=(screenHeight-thanksLines.length*(lineHeight+2))/2;
			g.setColor(0x000000);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setColor(0xffffff);
			for(int i=0;i<thanksLines.length;i++)
			{
				g.drawString(thanksLines[i],screenWidth/2,y,Graphics.HCENTER|Graphics.TOP);
				y+=lineHeight+2;
			}
			
			// At frame 33 it turns the lights off, stops painting and asks the app to destroy
			// itself.
			if (frame==33) {
				DeviceControl.setLights(0, 0);
				running=false;
				SealOfDark.instance.destroyApp(true);
			}
		}catch(Exception e){
			
		}
			
		
	}
	private void drawOptions(Graphics g) {
		
		int startX;
		// The label starts left of centre by the width of three characters.
		startX=screenWidth/2-font.stringWidth("设定音");
		
		g.setColor(0x000000);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setColor(0xffffff);
		g.drawString(optionItems[0][0] + optionItems[0][optionValues[0]+1], startX, screenHeight/2, Graphics.LEFT | Graphics.TOP);
		// The 7×7 marker gets a colour from a new random number each paint, so it changes every
		// frame.
		int r=new Random().nextInt();
		

		g.setColor( Math.abs(r*0xffffff) );
		g.fillRect(startX-12, screenHeight/2+2, 7, 7);

	}
	/**
	 * Text is white for frames below 10, then fades by 2 per frame: frame 50 gives grey
	 * 255-80=175. From frame 90 no branch sets a colour, so the text is drawn in the fill's black.
	 * After frame 100 it moves to the splash.
	 */
	private void drawStoryFade(Graphics g)
	{
		g.setColor(0x000000);
		g.fillRect(0, 0, screenWidth, screenHeight);
	
		
		int y=(screenHeight-(lineHeight+2)*storyLines.length)/2;
		int x=0;
		if (frame<10) {
			g.setColor(0xffffff);
		}else if (frame<90) {
			int c=(frame-10)*2;
			g.setColor(0xff-c, 0xff-c, 0xff-c);
		}else if (frame>95&&frame<100) {
			g.setColor(0x000000);
		}else if (frame>100) {
			frame=0;
			setState(splashState);
			frame=0;
			return;
		}
		// Every line starts at the x that centres the first line, so the block is left-aligned.
		x=screenWidth/2-font.stringWidth(storyLines[0])/2;
		for(int i=0;i<storyLines.length;i++)
		{
		
			g.drawString(storyLines[i],x,y,Graphics.LEFT|Graphics.TOP);
			y+=lineHeight+2;
		}
	}
	/**
	 * Fades 5 per frame: frame 59 gives 255-245=10. After frame 65 it enters the splash in reload
	 * mode, which ends in the main menu. Positions come from storyLines, wrapped on menu entry.
	 */
	private void drawEndingFade(Graphics g)
	{
		g.setColor(0x000000);
		g.fillRect(0, 0, screenWidth, screenHeight);
		int y=(screenHeight-(lineHeight+2)*storyLines.length)/2;
		int x=0;
		if (frame<10) {
			g.setColor(0xffffff);
		}else if (frame<60) {
			int c=(frame-10)*5;
			g.setColor(0xff-c, 0xff-c, 0xff-c);
		}else if (frame>60&&frame<65) {
			g.setColor(0x000000);
		}else if (frame>65) {
			frame=0;
			reloadMode=true;
			setState(splashState);
			frame=0;
			return;
		}
		x=screenWidth/2-font.stringWidth(storyLines[0])/2;
		for(int i=0;i<storyLines.length;i++)
		{
		
			g.drawString(endingLines[i],x,y,Graphics.LEFT|Graphics.TOP);
			y+=lineHeight+2;
		}

	}
	
	
	/**
	 * drawArrowUp and drawArrowDown draw three-row triangles 5 px wide at the base, pointing up or
	 * down from (x, y).
	 */
	private void drawArrowUp( Graphics g, int x, int y ) {
		  
	  	g.drawLine( x, y, x, y );
	  	g.drawLine( x - 1, y + 1, x + 1, y + 1 );
	  	g.drawLine( x - 2, y + 2, x + 2, y + 2 );
	
	}
	
	private void drawArrowDown( Graphics g, int x, int y ) {
		  
		g.drawLine( x - 2, y, x + 2, y );
		g.drawLine( x - 1, y + 1, x + 1, y + 1 );
		g.drawLine( x, y + 2, x, y + 2 );
		
	}	
	/**
	 * 加载资源管理
	 */
	private void updateLoadProgress()
	{
		if (loadProgress==34) {
			logoImages.unload();
			setState(menuState);
			return;
		}
		if (loadProgress==28) {					
				try{
					System.gc();					
					titleImages.load();
					Thread.sleep(200);
				}catch(Exception e)
				{
					e.printStackTrace();
				}				
				
		}
		
		if (loadProgress == 31) {
			sounds[0] = loadSound("/title.ott", 1);
			sounds[1] = loadSound("/ending.ott", 1);
			sounds[2] = loadSound("/bg1.ott", 1);
		}
		if (loadProgress == 32) {
			sounds[3] = loadSound("/bg2.ott", 1);
			sounds[4] = loadSound("/bg3.ott", 1);
			sounds[5] = loadSound("/bg4.ott", 1);
		}
		System.gc();
		loadProgress++;
	}
	
	/**
	 * A key press while painting is paused only resumes it and is otherwise ignored. In game state
	 * every key goes to the world.
	 */
	protected void keyPressed(int keyCode) {
		if (!running) {
			running=true;
			return;
		}
		if (state==gameState) {
			world.keyPressed(keyCode);
			return;
		}
		// Any key skips ahead: the logo goes to the title, and the title goes to loading.
		if (state==logoState||state==titleState) {
			setState( ++state);
			return;
		}
		int action=getGameAction(keyCode);
		// -6 and -7 are FullCanvas's left and right soft key codes. The left key confirms or pages
		// forward; the right key backs out.
		if (keyCode == -6){
			
			switch (state) {
			case menuState:
				// Re-enters with the FIRE key code so the left soft key selects the item.
				keyPressed(getKeyCode(FIRE));
				break;
				
			case aboutState:
				setState(menuState);
				frameDelay=10L;
				break;
			case helpState:
				if (textMode==0) {
					textMode=1;					
					pageLines=SealOfDark.instance.wrapText(descriptionTexts[menuIndex ],
							screenWidth-margin*2,
							font);
					textTopLine=0;
					// Example: screenHeight 208 and lineHeight 14 give 198/16=12 lines per page,
					// and textY=(208-192)/2+1=9 centres the page.
					linesPerPage=(screenHeight-10)/(lineHeight+2);
					textY=(screenHeight-linesPerPage*(lineHeight+2))/2+1;
					if (linesPerPage<pageLines.length) {
						textEndLine=textTopLine+linesPerPage;
					}else{
						textEndLine=pageLines.length;
					}
					
				}else{
					// Pages forward while lines remain past this page. On the last page it returns
					// to the item list.
					if (pageLines.length>textTopLine+linesPerPage) {
						textTopLine+=linesPerPage;
						if (pageLines.length>textTopLine+linesPerPage) {
							textEndLine=textTopLine+linesPerPage;
						}else{
							textEndLine=pageLines.length;
						}
					}else{
						textMode=0;//返回左菜单
						textY=10;
					}
					
				}
				break;
			case optionsState:
				switch (menuIndex) {
				case 0:
					
					// Toggles sound. Turning it on restarts the title track, and turning it off
					// stops the current one.
					if (optionValues[0] == 1)
	                {
	                  optionValues[0] = 0;
	                  pendingSound = 0;
	                  playSound(pendingSound, 0);
	                }else{
	                	 optionValues[0] = 1;
	                	 stopSound();
	                }
					break;


				}
				break;
			}
		}else if (keyCode == -7){
			
			switch (state) {
			case aboutState:
				setState(menuState);
				frameDelay=10L;
				break;
			case helpState:
				// When help or options was opened from a running game, backing out returns to the
				// game instead of the menu.
				if (world != null&&introDone)
			    {
			      setState(gameState);
			      break;
			    }
				if (textMode==0) {
					setState(menuState);
				}else{
					textMode=0;
					textY=10;
				}
				break;
			case optionsState:
				if (world != null&&introDone)
			    {
			      setState(gameState);
			      break;
			    }
				setState(menuState);
				break;
			// Skips the rest of the story and goes straight to the splash.
			case introFadeState:
				setState(splashState);
				break;
			}
		}else if (action == FullCanvas.UP ||action==FullCanvas.KEY_NUM2){
			
			switch (state) {
			case menuState:
				if (menuIndex > 0)
					menuIndex --;
				break;
			case helpState:
				if (textMode==1) {
					
					// Pages back only when not on the first page; the previous page is always
					// full, so textEndLine is one page on.
					if (textTopLine>=linesPerPage) {
						textTopLine-=linesPerPage;
						textEndLine =textTopLine+linesPerPage;
					}
				}else{
					if (menuIndex > 0)
						menuIndex --;					
				}				
				break;
			case optionsState:
				if (menuIndex > 0)
					menuIndex --;
				break;
			}
		}else if (action == FullCanvas.DOWN ||action==FullCanvas.KEY_NUM8){
			switch (state) {
			case menuState:
				if (menuIndex < 5)
					menuIndex ++;
				break;
			case helpState:
				if (textMode==1) {
					
					if (pageLines.length>textTopLine+linesPerPage) {
						textTopLine+=linesPerPage;
						if (pageLines.length>textTopLine+linesPerPage) {
							textEndLine =textTopLine+linesPerPage;
						}else{
							textEndLine =pageLines.length;
						}
					}
				}else{
					// The help list has two items, so the index stops at 1.
					if (menuIndex < 1)
						menuIndex ++;					
				}				
				break;
			case optionsState:
				// With a single option row, the bound is 0.
				if (menuIndex < optionItems.length - 1)
					menuIndex ++;
				break;
			}
		}else if (action == FullCanvas.FIRE ||action==FullCanvas.KEY_NUM5){
			switch (state) {
			case menuState:
				switch (menuIndex) {
				case 0:
					// new game
					titleImages.unload();
	                setState(introFadeState);
					break;
				case 1:
					// continue
					titleImages.unload();
					// The world must exist before entering the splash, since entering and
					// drawing it both use it.
					world=new VillageCanvas(this);//new world;
	                loadPending = true;	               
	                setState(splashState);
	                return;
				case 2:
					// set
					setState(optionsState);
					break;
				case 3:
					// help
					setState(helpState);
					break;
				case 4:
					// credits
	                setState(aboutState);
	                // Credits scroll faster with an 8 ms delay; backing out restores 10 ms.
	                frameDelay=8L;
	                return;
				case 5:
					// thanks
						setState(thanksState);
					break;
				}
				break;
				case aboutState:
				case helpState:
				case optionsState:
					// FIRE on these pages behaves exactly like the left soft key.
					keyPressed(-6);
					break;
				case introFadeState:
					setState(splashState);
					break;
			}
		}
		
	}
	public void keyReleased(int keyCode) {
		if (state == gameState) {
			this.world.keyReleased(keyCode);
		}
	}
	/**
	 * Clearing animThread ends the running loop on its next check; showNotify starts a new thread.
	 */
	protected void hideNotify() {
		// Stops the hero and clears its held key so a key held while hidden does not stay
		// active after returning.
		stopSound();
		if ((state == gameState) && (this.world.hero != null)) {
			this.world.hero.dx = 0;
			this.world.hero.dy = 0;
			this.world.heldAction = -1;}
		running=false;
		animThread=null;
		sleep(200L);
	}			
	protected void showNotify() {
		running=true;
		animThread=new Thread(this);
		animThread.start();
		sleep(200L);
		// Music resumes only when sound is on and the screen is not help or about.
		if (pendingSound!=-1&&optionValues[0]==0&&state!=helpState && state!=aboutState) {
			playSound(pendingSound, 0);
		}
	}
	public void run() {
		// A thread ends once hideNotify or showNotify replaces it, so only one repaints.
		while (animThread == Thread.currentThread()) {
			// While running is false the loop keeps sleeping without painting until a key press or
			// showNotify sets it again.
			if (running) {
				repaint();
				serviceRepaints();
			}
			sleep(frameDelay);
		}
	}
	/**
	 * Interruptions are ignored, so a sleep may end early.
	 */
	private void sleep(long dTime) {
		try{
			Thread.sleep(dTime);			
		}catch(Exception e){
			
		}
		
	}
	/**
	 * Pauses painting only; the thread keeps looping, and the next key press resumes it.
	 */
	public void stopLoop() {
		running=false;
	}
	/**
	 * Replaces the array itself; index 0 controls whether playSound plays.
	 */
	public void setOptionValues(int[] optionValues) {
		this.optionValues = optionValues;
	}
	/**
	 * Eight copies offset by one pixel in outlineColor form a 1 px outline, then the text is drawn
	 * on top in textColor.
	 */
	protected void drawOutlinedText( Graphics g, String str, int x, int y, int anchor, int outlineColor, int textColor) {
		  
	  	g.setColor( outlineColor );
	  	g.drawString( str, x - 1, y - 1, anchor );
	  	g.drawString( str, x - 1, y + 1, anchor );
	  	g.drawString( str, x - 1, y , anchor );
	  	g.drawString( str, x, y - 1, anchor );
	  	g.drawString( str, x, y + 1, anchor );
	  	g.drawString( str, x + 1, y - 1, anchor );
	  	g.drawString( str, x + 1, y + 1, anchor );
	  	g.drawString( str, x + 1, y , anchor );
	  	g.setColor( textColor );
	  	g.drawString( str, x, y, anchor );
	  	  
	}
	
	
	/**
	 * Returns true when there is no usable save and false once the world has read it. Opening
	 * without create throws when the store is absent; that is caught, so data stays null.
	 */
	private boolean loadGame() {
		try {
			Runtime.getRuntime().gc();
			Thread.sleep(300);
		}
		catch (Exception e) {
		}
		byte[] data = null;
		
		try {
			RecordStore store = RecordStore.openRecordStore("gladsave", false);
			if (store.getNumRecords() != 0) {
				data = store.getRecord(1);
			}
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (data != null) {
			try {
				world.loadGame(new DataInputStream(
						new ByteArrayInputStream(data)));
				return false;
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			return true;
		}
		return true;
	}
	
	/**
	 * Serializes the world to bytes, creates the store if needed, and adds the first record or
	 * overwrites record 1. The store is closed in finally even when writing fails.
	 */
	void saveGame() {
		RecordStore store = null;
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			world.saveGame(new DataOutputStream(bos));
			byte[] data = bos.toByteArray();
			store = RecordStore.openRecordStore("gladsave", true);
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
			System.out.println(store.getNumRecords());
			System.out.println("writeData success");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (store != null) {
					store.closeRecordStore();
				}
			} catch (Exception e) {
			}
		}
	}
	
	
	/**
	 * Plays only when sound is on, and does not restart the same track for a loopCount of 0.
	 * currentSound is recorded even when sound is off or the slot is empty.
	 */
	protected void playSound(int aIndex, int loopCount) {
		  if (optionValues[0] == 0) {
			  if ((this.currentSound != aIndex) || (loopCount != 0)) {
				  if (this.currentSound != -1) {
					  stopSound();
				  }
				  if (this.sounds[aIndex] != null) {
				      this.sounds[aIndex].setGain(100 );
				      this.sounds[aIndex].play(loopCount);  
				  }
			  }
		  }   
		  this.currentSound = aIndex;
	}
	
	/**
	 * currentSound returns to -1 only when its slot holds a sound; a null slot leaves the index
	 * unchanged.
	 */
	protected void stopSound() {
		if (this.currentSound != -1) {
			  
			if (this.sounds[this.currentSound] != null)       
			{       
				if (this.sounds[this.currentSound].getState() == Sound.SOUND_PLAYING) {
					this.sounds[this.currentSound].stop();
				}     
				this.currentSound = -1;       
			}     
		}   
	}
	
	/**
	 * Reads the whole resource into memory in 1 KB chunks and builds a Sound in the given format.
	 * A missing resource (getResourceAsStream gives null) or any other failure is caught and
	 * yields null.
	 */
	private Sound loadSound(String path, int format) {
		Sound sound = null;
		try {
			InputStream is = getClass().getResourceAsStream(path);

			ByteArrayOutputStream bos = new ByteArrayOutputStream();

			byte[] buf = new byte[1024];
			int len = -1;
			while ((len = is.read(buf)) != -1) {
				bos.write(buf, 0, len);
			}
			is.close();
			sound = new Sound(bos.toByteArray(), format);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return sound;
	}
}
