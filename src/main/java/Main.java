/*
 * Builds a screen-sized, maximized AWT frame whose CardLayout switches among an opening card, a
 * title card and a stage-select card. It also fills a stage list from Stage0.xml, then from
 * Stage1.xml upward until a file's root comes back null, then from a fixed set of built-in stages.
 * Both listener methods dispatch on stateOfGame, which goToTitle and goToStageSelect change
 * together with the shown card. Checkboxes on the stage-select card update their flags at once,
 * and the remaining choices are read only when Start is pressed. Start copies them into fields,
 * hands this object, the chosen stage and its index to Game.newInstance, and iconifies the frame.
 */
import java.awt.Button;
import java.awt.CardLayout;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;

import org.w3c.dom.Element;

class Main implements ActionListener, ItemListener {

	boolean				cursorDisplay				= true;

	boolean				alphaBlending				= true;
	boolean				fogEnable					= true;
	boolean				stageFrameDisplay			= false;
	boolean				frameUnDecorated			= false;
	boolean				messageDisplay				= true;
	boolean				targetMarkerDisplay			= true;
	boolean				textDisplay					= true;
	boolean				ownPositionDisplay			= false;
	boolean				culling						= true;

	BulletDraw			bulletDraw					= BulletDraw.MODEL;
	CollisionBoundaryDisplay	collisionBoundaryDisplay	= CollisionBoundaryDisplay.DETECT;
	DefaultModel			defaultModel				= DefaultModel.OCTAHEDRON;
	TargetInformation		targetInformation			= TargetInformation.DISTANCE;

	int					shading						= GLUtility.getSmooth();

	/** Motion(character control computation) FPS */
	private int			motionFPS					= 30;

	boolean				ik							= true;
	boolean				bufferObject				= false;
	boolean				blooming					= true;

	boolean				bgm							= true;

	/** The front end the game draws with, chosen in stage select. */
	GUI					gui							= GUI.GL_CANVAS;

	/** Own's friends, missiles and cannon and the difficulty, chosen in stage select. */
	FriendType			friendType					= FriendType.chase;
	MissileType			missileType					= MissileType.curve;
	GunCannonType		gunCannonType				= GunCannonType.CHARGE;
	Difficulty			difficulty					= Difficulty.EASY;

	/**
	 * Starts at OPENING, matching the opening card that is shown first because it is added to the
	 * frame first; actionPerformed does nothing in BOOT.
	 */
	StateOfGame			stateOfGame					= StateOfGame.OPENING;

	/**
	 * Index 0 is always the tutorial from Stage0.xml. Later indices follow Stage1.xml, Stage2.xml
	 * and so on, then the built-in stages.
	 */
	ArrayList<Stage>	stages							= new ArrayList<Stage>(0);

	/**
	 * These strings serve as button labels and as the CardLayout names passed to show, so a card
	 * name must match the one its panel was added under.
	 */
	private static final String	SKIP			= "skip";
	private static final String	START			= "start";
	private static final String	QUIT			= "quit";
	private static final String	EXIT			= "exit";
	private static final String	OPENING			= "opening";
	private static final String	TITLE			= "title";
	private static final String	SELECT_STAGE	= "select stage";
	private static final String	DISPLAY_LIST	= "display list";
	private static final String	BUFFER_OBJECT	= "buffer object";

	private final CardLayout	cards					= new CardLayout();
	private final Frame			frame					= new Frame();
	/**
	 * Instance initializers run in declaration order, so these checkboxes start from the flag
	 * values above: full screen unchecked, culling checked and IK checked.
	 */
	private final Checkbox		configFrameUnDecoratedCheckbox	= new Checkbox("full screen", frameUnDecorated);
	private final Checkbox		configCullFaceCheckbox	= new Checkbox("culling", culling);
	private final Choice		motionFpsChoice			= new Choice();
	/** Draw method: display list, Vertex Buffer Object */
	private final Choice		drawMethodChoice			= new Choice();
	/** Front end: GLCanvas, GLJPanel or LWJGL */
	private final Choice		guiChoice					= new Choice();
	private final Choice		friendTypeChoice			= new Choice();
	private final Choice		missileTypeChoice			= new Choice();
	private final Choice		gunCannonTypeChoice			= new Choice();
	private final Choice		difficultyChoice			= new Choice();
	private final Checkbox		configIkCheckbox				= new Checkbox("IK", ik);
	private final Panel			openingPanel			= new Panel();
	private final Button		openingSkipButton		= new Button(Main.SKIP);
	private final Panel			titlePanel				= new Panel();
	private final Button		titleStartButton		= new Button(Main.START);
	private final Button		titleExitButton			= new Button(Main.EXIT);
	private final Choice		stageSelectChoice		= new Choice();
	private final Button		stageSelectStartButton	= new Button(Main.START);
	private final Button		stageSelectQuitButton	= new Button(Main.QUIT);

	/**
	 * Index into stages of the stage last started; actionPerformed writes it just before the game
	 * is created.
	 */
	int					stageIndex						= 0;

	/**
	 * Logs the start time, Java version and library path, then builds the window; main returns
	 * right after, while the AWT event thread keeps the program running until System.exit.
	 */
	public static final void main(final String args[]) {
		final String methodName = Main.class.getName() + "#main()";
		System.out.println(methodName + " start");
		System.out.println(methodName + " Date " + new Date().toString());
		System.out.println(methodName + " Timestamp " + new Timestamp(System.currentTimeMillis()));
		System.out.println(methodName + " java.version " + System.getProperty("java.version"));
		System.out.println(methodName + " java.library.path " + System.getProperty("java.library.path"));
		new Main();
		System.out.println(methodName + " end");
	}

	Main() {
		final String methodName = getClass().getName() + "()";
		System.out.println(methodName + " start ");

		final Toolkit toolkit = Toolkit.getDefaultToolkit();
		System.out.println(methodName + " GraphicsEnvironment.isHeadless() : " + GraphicsEnvironment.isHeadless());

		final Rectangle screenSize = new Rectangle(toolkit.getScreenSize());
		System.out.println(methodName + " screenSize " + screenSize);

		// Sized to the whole screen before maximizing, so the frame still fills the screen where
		// MAXIMIZED_BOTH is not supported.
		frame.setSize(screenSize.width, screenSize.height);

		/* Full screen */
		maximizeFrame();

		frame.setResizable(false);
		frame.setMenuBar(null);
		frame.setVisible(true);
		frame.toFront();
		frame.requestFocusInWindow();
		// Triples the default font size, for example 12 to 36; the panels and controls added later
		// take this font from the frame unless given their own.
		frame.setFont(new Font(frame.getFont().getFontName(), frame.getFont().getStyle(), frame.getFont().getSize() * 3));

		frame.setLayout(cards);
		cards.layoutContainer(frame);

		openingSkipButton.addActionListener(this);
		openingPanel.add(new Label("http://www.game.example/"));
		openingPanel.add(openingSkipButton);
		// The first card added is the one CardLayout shows, so the opening panel appears first.
		frame.add(openingPanel, Main.OPENING);
		cards.addLayoutComponent(openingPanel, Main.OPENING);

		cards.addLayoutComponent(titlePanel, Main.TITLE);
		titleStartButton.addActionListener(this);
		titleExitButton.addActionListener(this);
		titlePanel.add(new Label("3D Shooting Game"));
		titlePanel.add(titleStartButton);
		titlePanel.add(titleExitButton);
		frame.add(titlePanel, Main.TITLE);

		final Panel stageSelectPanel = new Panel();
		cards.addLayoutComponent(stageSelectPanel, Main.SELECT_STAGE);
		// Zero rows with one column stacks each added control in its own row, with as many rows as
		// needed.
		stageSelectPanel.setLayout(new GridLayout(0, 1));
		stageSelectPanel.add(new Label(Main.SELECT_STAGE));
		stageSelectPanel.add(stageSelectChoice);

		stageSelectPanel.add(configFrameUnDecoratedCheckbox);
		/** Motion(character control computation) FPS */
		final Panel motionFpsPanel = new Panel();
		motionFpsPanel.add(new Label("Motion FPS about"));
		// Each item is parsed by Integer.valueOf on Start; the first item, 30, is selected by
		// default and equals the field's initial value.
		motionFpsChoice.add("30");
		motionFpsChoice.add("60");
		motionFpsChoice.add("120");
		motionFpsPanel.add(motionFpsChoice);
		stageSelectPanel.add(motionFpsPanel);
		/** Draw method: display list, Vertex Buffer Object */
		final Panel drawMethodPanel = new Panel();
		drawMethodPanel.add(new Label("draw by"));
		drawMethodChoice.add(Main.DISPLAY_LIST);
		drawMethodPanel.add(drawMethodChoice);
		stageSelectPanel.add(drawMethodPanel);
		final Panel guiPanel = new Panel();
		guiPanel.add(new Label("front end"));
		// JAVA_FX is not offered: the project has no JavaFX front end.
		guiChoice.add(GUI.GL_CANVAS.name());
		guiChoice.add(GUI.GL_JPANEL.name());
		guiChoice.add(GUI.LWJGL.name());
		guiPanel.add(guiChoice);
		stageSelectPanel.add(guiPanel);
		stageSelectPanel.add(configIkCheckbox);
		stageSelectPanel.add(configCullFaceCheckbox);
		// addChoice lists enum constant names, so the valueOf calls on Start turn the selected
		// text back into the same constant.
		addChoice(stageSelectPanel, "friend", friendTypeChoice, FriendType.values());
		addChoice(stageSelectPanel, "missile", missileTypeChoice, MissileType.values());
		addChoice(stageSelectPanel, "cannon", gunCannonTypeChoice, GunCannonType.values());
		addChoice(stageSelectPanel, "difficulty", difficultyChoice, Difficulty.values());

		stageSelectPanel.add(stageSelectStartButton);
		stageSelectPanel.add(stageSelectQuitButton);
		// Only these controls and the stage choice get item listeners; the friend, missile, cannon
		// and difficulty choices are read only at Start.
		configFrameUnDecoratedCheckbox.addItemListener(this);
		motionFpsChoice.addItemListener(this);
		drawMethodChoice.addItemListener(this);
		configIkCheckbox.addItemListener(this);
		configCullFaceCheckbox.addItemListener(this);
		guiChoice.addItemListener(this);
		stageSelectStartButton.addActionListener(this);
		stageSelectQuitButton.addActionListener(this);
		frame.add(stageSelectPanel, Main.SELECT_STAGE);

		// The common Stage.xml root is passed to every XML-based stage together with that stage's
		// own root.
		final Element stageRootElementCommon = XMLUtility.getRoot("Stage.xml");

		Element stageRootElement = XMLUtility.getRoot("Stage0.xml");
		stages.add(new StageTutorial(stageRootElementCommon, stageRootElement));

		// Stops at the first index whose file root is null: with Stage1.xml to Stage3.xml present
		// and Stage4.xml absent, three StageTest stages are added at indices 1 to 3, and a
		// Stage5.xml would never be read.
		for (int i = 1; null != (stageRootElement = XMLUtility.getRoot("Stage" + i + ".xml")); i++) {
			stages.add(new StageTest(stageRootElementCommon, stageRootElement));
		}
		// The built-in stages follow the stage files.
		stages.add(new StageBallMoving());
		stages.add(new StageBarrierFree());
		stages.add(new StageBox());
		stages.add(new StageBoxes());
		stages.add(new StageBuildings());
		stages.add(new StageCorridor());
		stages.add(new StageCylinderAA());
		stages.add(new StageCylinderHorizontal());
		stages.add(new StageCylinderVertical());
		stages.add(new StageCylinders());
		stages.add(new StageGround());
		stages.add(new StageScrew());
		stages.add(new StageSpheres());

		// Each entry is the list index, a space, then the title, such as "3 Some Title";
		// actionPerformed reads the index back from the text before the first space.
		for (int i = 0; i < stages.size(); i++) {
			stageSelectChoice.add(Integer.toString(i) + " " + stages.get(i).getTitle());
		}
		stageSelectChoice.addItemListener(this);

		// Closing the window ends the JVM in any state, without the memory report that the Exit
		// button prints.
		frame.addWindowListener(new WindowAdapter() {

			@Override
			public final void windowClosing(final WindowEvent e) {
				System.out.println(e);
				System.exit(0);
			}

		});

		frame.setVisible(true);
		System.out.println(methodName + " end " + new Timestamp(System.currentTimeMillis()));
	}

	@Override
	public final void itemStateChanged(final ItemEvent e) {
		final String methodName = getClass().getName() + "#itemStateChanged(ItemEvent)";
		// Item events in any state other than STAGE_SELECT are only logged to standard error.
		switch (stateOfGame) {
			case STAGE_SELECT:
				// The FPS, draw method, front end and stage choices are not handled here. Their selections
				// are read when Start is pressed.
				if (e.getSource() == configFrameUnDecoratedCheckbox) {
					frameUnDecorated = configFrameUnDecoratedCheckbox.getState();
				} else if (e.getSource() == configCullFaceCheckbox) {
					culling = configCullFaceCheckbox.getState();
				} else if (e.getSource() == configIkCheckbox) {
					ik = configIkCheckbox.getState();
				}
				break;
			default:
				System.err.println(methodName + " stateOfGame: " + stateOfGame);
		}
	}

	@Override
	public final void actionPerformed(final ActionEvent e) {
		final String methodName = getClass().getName() + "#actionPerformed(ActionEvent)";
		// Every button shares this listener; the current state decides which buttons are acted on,
		// and events from the others are ignored.
		switch (stateOfGame) {
			case BOOT:
				break;
			case OPENING:
				if (e.getSource().equals(openingSkipButton)) {
					goToTitle();
				}
				break;
			case TITLE:
				if (e.getSource().equals(titleStartButton)) {
					goToStageSelect();
				} else if (e.getSource().equals(titleExitButton)) {

					garbageCollection();

					System.out.println(methodName + " System.exit(0) " + new Timestamp(System.currentTimeMillis()));
					System.exit(0);
				}
				break;
			case STAGE_SELECT:
				if (e.getSource().equals(stageSelectStartButton)) {
					// Copies every stage-select choice into its field before Game.newInstance
					// receives this object.
					motionFPS = Integer.valueOf(motionFpsChoice.getSelectedItem());
					bufferObject = drawMethodChoice.getSelectedItem().equals(Main.BUFFER_OBJECT);
					gui = GUI.valueOf(guiChoice.getSelectedItem());
					friendType = FriendType.valueOf(friendTypeChoice.getSelectedItem());
					missileType = MissileType.valueOf(missileTypeChoice.getSelectedItem());
					gunCannonType = GunCannonType.valueOf(gunCannonTypeChoice.getSelectedItem());
					difficulty = Difficulty.valueOf(difficultyChoice.getSelectedItem());
					// Finds the stage whose index equals the number before the first space of the
					// selected entry; the Integer from valueOf is unboxed for the comparison with
					// i, and the loop ends at the first match.
					for (int i = 0; i < stages.size(); i++) {
						final String[] stage = stageSelectChoice.getSelectedItem().split(" ");
						if (Integer.valueOf(stage[0]) == i) {
							stageIndex = i;
							System.out.println(methodName + " new Game(this," + i + ") start");
							// A failing game start is only logged, and the frame is iconified
							// either way.
							try {
								Game.newInstance(this, stages.get(i), i);
							} catch (final Exception ex) {
								System.err.println(methodName + " new Game(this,stage," + i + ") Exception " + ex);
							}
							frame.setExtendedState(Frame.ICONIFIED);
							break;
						}
					}
				} else if (e.getSource().equals(stageSelectQuitButton)) {
					goToTitle();
				}
				break;
			default:
				System.err.println(methodName + " stateOfGame:" + stateOfGame);
				break;
		}
	}

	/** A Label and a Choice of the enum's constants, in declaration order, in a Panel of their own. */
	private static final void addChoice(final Panel parent, final String label, final Choice choice, final Enum<?>[] items) {
		final Panel panel = new Panel();
		panel.add(new Label(label));
		// Items are the constants' name() strings, so valueOf on the selected item returns the
		// constant; with no explicit selection the first constant is chosen.
		for (final Enum<?> item : items) choice.add(item.name());
		panel.add(choice);
		parent.add(panel);
	}

	/**
	 * Used by the opening Skip button and the stage-select Quit button; the state and the shown
	 * card change together.
	 */
	private final void goToTitle() {
		stateOfGame = StateOfGame.TITLE;
		cards.show(frame, Main.TITLE);
	}

	private final void goToStageSelect() {
		final String methodName = getClass().getName() + "#goToStageSelect()";
		System.out.println(methodName + " start " + new Timestamp(System.currentTimeMillis()));
		// The state is switched before the card is shown, so events from stage-select controls are
		// handled under STAGE_SELECT.
		stateOfGame = StateOfGame.STAGE_SELECT;
		cards.show(frame, Main.SELECT_STAGE);
		System.out.println(methodName + " stageSelectChoice.getSelectedItem():" + stageSelectChoice.getSelectedItem());

		System.out.println(methodName + " end   " + new Timestamp(System.currentTimeMillis()));
	}

	/**
	 * Logs the JVM's maximum, total and free memory, then requests a collection with System.gc and
	 * logs free memory again; called before the Exit button ends the program.
	 */
	static final void garbageCollection() {
		final String methodName = Main.class.getName() + "#garbageCollection()";
		System.out.println(methodName + "   maxMemory()        : " + Runtime.getRuntime().maxMemory());
		System.out.println(methodName + " totalMemory()        : " + Runtime.getRuntime().totalMemory());
		System.out.println(methodName + "  freeMemory() before : " + Runtime.getRuntime().freeMemory());
		System.gc();
		System.out.println(methodName + "  freeMemory() after  : " + Runtime.getRuntime().freeMemory());
	}

	/**
	 * Logs whether the toolkit supports MAXIMIZED_BOTH, but sets that state regardless.
	 */
	final void maximizeFrame() {
		final String methodName = getClass().getName() + "#maximizeFrame()";
		final Toolkit toolkit = Toolkit.getDefaultToolkit();
		System.out.println(methodName + " toolkit.isFrameStateSupported(Frame.MAXIMIZED_BOTH) : " + toolkit.isFrameStateSupported(Frame.MAXIMIZED_BOTH));
		frame.setExtendedState(Frame.MAXIMIZED_BOTH);
	}

	/**
	 * Returns 30 until Start is pressed, then the number chosen in the FPS list.
	 */
	final int getMotionFPS() {
		return motionFPS;
	}
}
