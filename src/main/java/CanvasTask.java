/*
 * Runs one game action per thread against a shared ScenarioCanvas, chosen by the integer action
 * code and an optional arg. The three-argument constructor captures panel heights that fadeUp and
 * fadeDown later animate between. Action 1 loads sound, configuration, scenario and images with
 * progress updates, then starts action 0 for the logo delay and action 7 for blinking. Action 4
 * switches screens with fades and can start action 5 for menu scrolling. Loop actions 5, 6, 7 and
 * 13 poll static stop flags on ScenarioCanvas and clear their own flag on exit, so tasks
 * coordinate through those statics rather than through this object.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.control.VolumeControl;

/**
 * Поток действий - обрабатывает все игровые действия в отдельном потоке.
 * Управляет анимациями, навигацией по меню, загрузкой ресурсов и другими
 * асинхронными операциями. Каждое действие определяется числовым кодом.
 */
public final class CanvasTask
extends Thread {

    /**
     * Picks the branch in run; a code with no case, such as 9 or 12, lets the thread end without
     * doing anything.
     */
    public int action = -1;

    /**
     * Only actions 4 and 8 read it: as the target screen for a menu switch, or as the pause length
     * in milliseconds, which Thread.sleep requires to be non-negative.
     */
    public int arg = -1;
    
    /**
     * Every action reads and writes this canvas's state and asks it to repaint.
     */
    private final ScenarioCanvas owner;

    /**
     * Leaves arg at -1 and the panel heights untouched, so a fade run from a task built here works
     * with whatever heights the canvas already holds.
     */
    public CanvasTask(ScenarioCanvas parent, int action) {
        this.owner = parent;
        this.action = action;
    }
    
    /**
     * Records the panel height as panelStartHeight and picks panelOpenHeight by screen; args 4 and 5
     * share a height, and any other arg leaves the height unchanged.
     */
    public CanvasTask(ScenarioCanvas parent, int action, int arg) {
        this.owner = parent;
        this.action = action;
        this.arg = arg;
        // Captured when the task is built, not when it starts; fadeDown divides this value to get
        // its fixed per-frame step.
        owner.panelStartHeight = owner.getPanelTargetHeight();
        switch(arg) {
        case ScenarioCanvas.SCREEN_MENU: {
            owner.panelOpenHeight = ScenarioCanvas.getMenuFieldHeight();
            break;
        }
        case ScenarioCanvas.SCREEN_ABOUT: {
            owner.panelOpenHeight = owner.getHelpHeight();
            break;
        }
        case ScenarioCanvas.SCREEN_HELP: {
            owner.panelOpenHeight = owner.getHelpHeight();
            break;
        }
        case ScenarioCanvas.SCREEN_OPTIONS: {
            owner.panelOpenHeight = ScenarioCanvas.getOptionsFieldHeight();
            break;
        }
        case ScenarioCanvas.SCREEN_FINISH: {
            owner.panelOpenHeight = ScenarioCanvas.getFinishFieldHeight();
            break;
        }
        }
    }


    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    /**
     * Главный метод потока - обрабатывает все игровые действия.
     * В зависимости от типа действия (action) выполняет соответствующую логику:
     * загрузку ресурсов, анимации, навигацию по меню, воспроизведение звуков.
     */
    public final synchronized void run() {
        // synchronized locks only this thread object, so separate CanvasTasks still run at once;
        // the static keysDisabled and scrolling flags, checked and set under the class lock
        // of ScenarioCanvas, are what prevent re-entry.
        try {
            // An InterruptedException from any sleep or fade below ends the action at the catch at
            // the bottom, skipping the rest of its branch.
            switch(action) {
            case 0: { // задержка показа логотипа
                // Action 0 is started only by action 1, after configuration is loaded, so this
                // delay runs while the remaining images load in the other thread.
                sleep(ScenarioCanvas.getBrandDelay());
                owner.setLogoReady(true);
                owner.repaint();
                break;
            }
            case 1: { // загрузка ресурсов
                // Music loads first; the shutter sound is then built as a separate player kept in
                // the static soundPlayer.
                owner.loadMusic();
                try{
                    // Any exception from creating or realizing this player is handled by the catch
                    // below.
                    ScenarioCanvas.soundPlayer = Manager.createPlayer(getClass().getResourceAsStream("/shutter.wav"), "audio/x-wav");
                    if(ScenarioCanvas.soundPlayer!=null) {
                        ScenarioCanvas.soundPlayer.realize();
                    }
                }catch(Exception e) {
                    e.printStackTrace();
                    owner.showError(
                        "Can't load sound file!\\"
                        +e.getMessage()
                    );
                    // A sound failure returns from run here, so no images, configuration,
                    // scenario, progress 100 or blinking task follow; image failures below only
                    // show an error and continue.
                    return;
                }
                // The player was realized above, which makes its controls available; levels run 0
                // to 100, so an effectVolume of 7 sets 70.
                VolumeControl vc = (VolumeControl)(ScenarioCanvas.soundPlayer).getControl("VolumeControl");
                if(vc!=null) {
                    vc.setLevel(10*ScenarioCanvas.effectVolume);
                }
        
                try {
                    owner.setBrandLogo(Image.createImage("/brand_logo.png"));
                } catch (IOException e) {
                    e.printStackTrace();
                    owner.showError("can't load image /brand_logo.png");
                }
                owner.repaint();
                
                // Configuration must be read before loadConfiguration applies it, and the
                // logo-delay task is started only after both.
                owner.config = owner.readConfigFiles();
                owner.loadConfiguration();
                new CanvasTask(owner, 0).start();
        
                try {
                    owner.setGameLogo(Image.createImage("/game_logo.png"));
                } catch (IOException e) {
                    e.printStackTrace();
                    owner.showError("can't load image /game_logo.png");
                }
                owner.repaint();
        
                try {
                    owner.setTitleImage(Image.createImage("/title.png"));
                } catch (IOException e) {
                    e.printStackTrace();
                    owner.showError("can't load image /title.png");
                }
        
                // One try covers every load in this block, so the first IOException skips all
                // later images and jumps to the error, whose message includes getLoadStage.
                try {
                    owner.setProgress(10);
                    owner.repaint();
                    owner.loadScenario();
                    // Recorded choices are sized by the frame count, so loadScenario must come
                    // first.
                    owner.setFrameChoices(new int[owner.getFrames().size()]);
                    owner.setProgress(35);
                    owner.repaint();
                    owner.setHeadsImage(Image.createImage("/heads.png"));
                    owner.setProgress(40);
                    owner.repaint();
                    owner.setMainIcons(Image.createImage("/icons_main.png"));
                    owner.setProgress(45);
                    owner.repaint();
                    owner.setMainIconsSmall(Image.createImage("/icons_main_small.png"));
                    owner.setProgress(46);
                    owner.repaint();
                    owner.setArrowsImage(Image.createImage("/arrows.png"));
                    owner.setProgress(50);
                    owner.repaint();
                    owner.setHudImage(Image.createImage("/hud.png"));
                    owner.setProgress(60);
                    owner.repaint();
                    sleep(500);
                    // Fills slots 0 to 3 of the array the canvas returns, so that array needs at
                    // least four entries.
                    owner.getPartImages()[0] = Image.createImage("/part1.png");
                    owner.setProgress(65);
                    owner.repaint();
                    owner.getPartImages()[1] = Image.createImage("/part2.png");
                    owner.setProgress(70);
                    owner.repaint();
                    owner.getPartImages()[2] = Image.createImage("/part3.png");
                    owner.setProgress(75);
                    owner.repaint();
                    owner.getPartImages()[3] = Image.createImage("/part4.png");
                    owner.setProgress(80);
                    owner.repaint();
                    owner.setTransparentImage(Image.createImage("/transparent.png"));
                    owner.setProgress(99);
                    owner.repaint();
                    sleep(500);
                } catch (IOException e) {
                    e.printStackTrace();
                    owner.showError(
                        "error loading resources at "
                        +owner.getLoadStage()
                        +".#"
                        +e.getMessage()
                    );
                }
                // Reached after an IOException too, so progress still shows 100 and the blinking
                // task starts even when loading failed.
                owner.setProgress(100);
                new CanvasTask(owner, 7).start();
                owner.repaint();
                break;
            }
            case 2: {
                // Actions 2 and 3 run a single fade as their own thread, using the panel heights
                // set by whichever constructor built the task.
                fadeUp();
                break;
            }
            case 3: {
                fadeDown();
                break;
            }
            case 4: { // переключение меню
                // Check and set happen together under the class lock, so a second switch started
                // while one is running returns at once and its request is dropped.
                synchronized(ScenarioCanvas.class) {
                    if(ScenarioCanvas.keysDisabled) {
                        return;
                    }
                    ScenarioCanvas.keysDisabled = true;
                }
                // Only the panel screens are faded out; from any other screen the new state is set
                // without a closing animation.
                if((ScenarioCanvas.getScreenState()==ScenarioCanvas.SCREEN_MENU)
                ||(ScenarioCanvas.getScreenState()==ScenarioCanvas.SCREEN_ABOUT)
                ||(ScenarioCanvas.getScreenState()==ScenarioCanvas.SCREEN_HELP)
                ||(ScenarioCanvas.getScreenState()==ScenarioCanvas.SCREEN_OPTIONS)
                ||(ScenarioCanvas.getScreenState()==ScenarioCanvas.SCREEN_FINISH)) {
                    fadeDown();
                }
                // The new state is set after the fade out finishes and before the menu arrays are
                // rebuilt and the fade in runs.
                ScenarioCanvas.setScreenState(arg);
                owner.repaint();
                // A pending index of 0 or more is applied once through setMenuTarget, whose result
                // becomes the cursor, and is then reset to -1 so later switches do not reuse it.
                if(owner.getPendingIndex()>=0) {
                    owner.setMenuCursor(owner.setMenuTarget(owner.getPendingIndex()));
                    owner.setPendingIndex(-1);
                }
                // Both arrays are rebuilt at the length of getMenuItems on every switch, so they
                // stay index-aligned with the items.
                owner.setMenuLabels(new String[owner.getMenuItems().length]);
                owner.setMenuDescriptions(new String[owner.getMenuItems().length]);
                // каждая строка меню делится на описание и значение по доступной ширине
                for(int i=0;i<owner.getMenuItems().length;i++) {
                    // Description width is 176 minus twice the arrow movement size and margin, the
                    // arrow image width and 4 px, e.g. 176-4-6-30-4 = 132.
                    String[] ss=ScenarioCanvas.wrapText(
                        owner.getMenuItems()[i]
                        ,ScenarioCanvas.menuDescriptionFont
                        ,(ScenarioCanvas.SCREEN_WIDTH-ScenarioCanvas.getMenuArrowMovementSize()*2
                            -ScenarioCanvas.getMenuArrowSideMargin()*2
                            -owner.getArrowImage().getWidth()
                            -4)
                    );
                    // A single part has no description, and the empty string keeps the description
                    // array free of nulls.
                    if(ss.length == 1) {
                        owner.getMenuLabels()[i] = ss[0];
                        owner.getMenuDescriptions()[i] = "";
                    } else {
                        owner.getMenuLabels()[i] = ss[0];
                        owner.getMenuDescriptions()[i] = ss[1]; 
                    }
                }
                // Keys, icon indices and layout are taken from the canvas's current item set only
                // after the labels are built.
                owner.setMenuKeys(owner.getMenuItems());
                owner.setMenuIconIndices(owner.getMenuIconFrames());
                owner.setMenuLayout(owner.getMenuMode());
                // The fade back in depends on arg being the menu screen, or on the current screen
                // being about, help, options or finish.
                if((arg == ScenarioCanvas.SCREEN_MENU)
                ||(ScenarioCanvas.getScreenState()==ScenarioCanvas.SCREEN_ABOUT)
                ||(ScenarioCanvas.getScreenState()==ScenarioCanvas.SCREEN_HELP)
                ||(ScenarioCanvas.getScreenState()==ScenarioCanvas.SCREEN_OPTIONS)
                ||(ScenarioCanvas.getScreenState()==ScenarioCanvas.SCREEN_FINISH)) {
                    fadeUp();
                }
                // Scrolling starts only for menu, help and options; the scrolling check avoids a
                // redundant thread, and action 5 itself also refuses to run twice.
                if(((arg == ScenarioCanvas.SCREEN_MENU)||(arg == ScenarioCanvas.SCREEN_HELP)
                ||(arg == ScenarioCanvas.SCREEN_OPTIONS))&&!ScenarioCanvas.scrolling) {
                    new CanvasTask(owner, 5).start();
                }
                // Cleared only at the end, so a new switch is accepted only after the fade in has
                // finished.
                ScenarioCanvas.keysDisabled = false;
                break;
            }
            case 5: { // прокрутка меню
                synchronized(ScenarioCanvas.class) {
                    if(ScenarioCanvas.scrolling) {
                        return; //предохранитель
                    }
                    ScenarioCanvas.scrolling = true;
                }
                // The arrow animation restarts from offset 0, and stopScroll is cleared so the
                // loop runs until a stop is requested after this point.
                owner.setMenuArrowStep(ScenarioCanvas.getMenuArrowMovementStep());
                owner.setArrowOffset(0);
                ScenarioCanvas.stopScroll = false;
                while(!ScenarioCanvas.stopScroll) {
                    if(ScenarioCanvas.getScreenState()==ScenarioCanvas.SCREEN_MENU) {
                        // Motion is only computed on the menu screen; on other screens the loop
                        // just wraps and repaints.
                        if(owner.getMenuTarget()!= owner.getMenuCursor()||owner.getMenuScrollOffset()!=0) {
                            // The default of 1 is always overwritten, since the enclosing check
                            // guarantees one of the two branches below runs.
                            int dir=1;
                            if(owner.getMenuTarget() != owner.getMenuCursor()) {
                                // dir is the sign of menuTarget-menuCursor, always +1 or -1; the
                                // enclosing check keeps the divisor non-zero.
                                dir=(owner.getMenuTarget()-owner.getMenuCursor())
                                /Math.abs(owner.getMenuTarget()-owner.getMenuCursor());
                            } else if(owner.getMenuScrollOffset()!=0) {
                                // With the cursor on target, dir points back toward zero, e.g. an
                                // offset of 12 gives -1.
                                dir=-owner.getMenuScrollOffset()/Math.abs(owner.getMenuScrollOffset());
                            }
                            // знак и модуль диффенциала
                            owner.addMenuScrollOffset(
                                dir*Math.max(
                                Math.abs(
                                    (
                                        //расчет приращения с предустановленными весовыми коэффициентами
                                        (owner.getMenuTarget()-owner.getMenuCursor()) * (ScenarioCanvas.getMenuIconsWidth() + owner.getMenuIconSpacing())-owner.getMenuScrollOffset()
                                    )/6
                                )
                                , 5 //взятие максимального, чтобы скроллинг не замедлялся слишком
                            ));
                            if(Math.abs(owner.getMenuScrollOffset()) >= Math.abs(ScenarioCanvas.getMenuIconsWidth() + owner.getMenuIconSpacing())) { //достиг-перескочил, корректировка
                                // Integer division turns the accumulated offset into whole steps;
                                // menuIconsWidth+menuIconSpacing must not be zero here.
                                owner.addMenuCursor(owner.getMenuScrollOffset()/(ScenarioCanvas.getMenuIconsWidth() + owner.getMenuIconSpacing()));
                                owner.subtractMenuScrollOffset(owner.getMenuScrollOffset()/(ScenarioCanvas.getMenuIconsWidth() + owner.getMenuIconSpacing())*(ScenarioCanvas.getMenuIconsWidth() + owner.getMenuIconSpacing()));
                                if(owner.getMenuCursor()==owner.getMenuTarget()) { //достиг по-настоящему (с первого раза)
                                    // Wrapping happens only on arrival, so during motion the
                                    // cursor may pass either end of the list before wrapIndex
                                    // folds it back against the label count.
                                    owner.setMenuCursor(ScenarioCanvas.wrapIndex(owner.getMenuCursor(),owner.getMenuLabels().length));
                                    owner.setMenuTarget(owner.getMenuCursor());
                                    owner.setMenuScrollOffset(0);
                                }
                            } else {
                                // Catches the overshoot past zero when returning to rest, e.g.
                                // offset 3 with dir -1 moves by the minimum 5 to -2, which is then
                                // snapped to 0.
                                if(owner.getMenuCursor()==owner.getMenuTarget()&&owner.getMenuScrollOffset()*dir>0) { //перескочил за подштопанный
                                    owner.setMenuScrollOffset(0);
                                }
                            }
                        }
                    }
                    owner.addArrowOffset(owner.getMenuArrowStep());
                    // The highlight colour moves with the arrow and reverses at the same bounds,
                    // so both swing back and forth together.
                    owner.addHighlightColor(owner.getHighlightColorStep());
                    //зацикленность текстов в лентах скроллинга
                    if(owner.getArrowOffset()<=0||owner.getArrowOffset()>=ScenarioCanvas.getMenuArrowMovementSize()) {
                        owner.setMenuArrowStep(-owner.getMenuArrowStep());
                        owner.setHighlightColorStep(-owner.getHighlightColorStep());
                    }
                    owner.repaint();
                    // On screens other than the menu the loop keeps animating the arrow and colour
                    // until stopScroll is set.
                    Thread.sleep(ScenarioCanvas.getFrameDelay());
                }
                // Both flags are cleared on exit, so a later action 5 can start and a stale stop
                // request does not end it at once.
                ScenarioCanvas.scrolling = false;
                ScenarioCanvas.stopScroll = false; //восстановление
                break;
            }
            case 6: { // движение картинок
                // Cleared on entry, so the loop runs until a stop request made after this point.
                ScenarioCanvas.stopSlide = false;
                while(!ScenarioCanvas.stopSlide) {
                    // Outside frame state 1, scene phases 2 and 3 loop without sleeping.
                    if(owner.getFrameState() != 1) {
                        if(owner.getScenePhase()!=2&&owner.getScenePhase()!=3) {
                            Thread.sleep(ScenarioCanvas.getFrameDelay());
                        }
                    } else {
                        // The arrow offset advances in step with the background colour, so the
                        // arrow swings with the colour pulse between the dark and light bounds.
                        owner.addArrowAnimOffset(owner.getArrowStep());
                        owner.addCurrentBkgColor(owner.getCurrentBkgChange());
                        // On reaching either bound, the colour is clamped and both steps reverse
                        // to bounce back.
                        if(owner.getCurrentBkgColor()<=ScenarioCanvas.dialogPlayerDarkColor) {
                            owner.setCurrentBkgColor(ScenarioCanvas.dialogPlayerDarkColor);
                            owner.setArrowStep(-owner.getArrowStep());
                            owner.setCurrentBkgChange(-owner.getCurrentBkgChange());
                        }
                        if(owner.getCurrentBkgColor()>=ScenarioCanvas.dialogPlayerLightColor) {
                            owner.setCurrentBkgColor(ScenarioCanvas.dialogPlayerLightColor);
                            owner.setArrowStep(-owner.getArrowStep());
                            owner.setCurrentBkgChange(-owner.getCurrentBkgChange());
                        }
                        owner.repaint();
                        Thread.sleep(ScenarioCanvas.getFrameDelay());
                    }
                }
                ScenarioCanvas.stopSlide = false;
                break;
            }
            case 7: { // мигание
                // Set true then toggled before the first sleep, so the first repaint sees it false
                // and it alternates every flashInterval.
                ScenarioCanvas.showLogoPress = true;
                while(!ScenarioCanvas.stopBlink) {
                    ScenarioCanvas.showLogoPress=!ScenarioCanvas.showLogoPress;
                    // stopBlink is tested only once per interval, so stopping can lag by up to one
                    // flashInterval.
                    sleep(ScenarioCanvas.flashInterval);
                    owner.repaint();
                }
                ScenarioCanvas.stopBlink = false;
                break;
            }
            case 8: { // пауза
                ScenarioCanvas.sleeping = true;
                sleep(arg);
                ScenarioCanvas.sleeping = false;
                break;
            }
            case 10: { // запуск музыки
                try {
                    // Any exception from the first start triggers a rebuild: the old player is
                    // closed, garbage collection is requested, loadMusic creates a new player and
                    // start is tried once more.
                    ScenarioCanvas.musicPlayer.start();
        
                    try {
                        VolumeControl vc = (VolumeControl)(ScenarioCanvas.musicPlayer).getControl("VolumeControl");
                        if(vc!=null) {
                            // Scaled as for effects, e.g. a musicVolume of 5 sets level 50; an
                            // error here is ignored because the music has already started.
                            vc.setLevel(10*ScenarioCanvas.musicVolume);
                        }
                    } catch (Exception e2) {
                    }
                } catch (Exception e) {
                    ScenarioCanvas.musicPlayer.close();
                    System.gc();
                    owner.loadMusic();
        
                    try {
                        ScenarioCanvas.musicPlayer.start();
                        VolumeControl vc = (VolumeControl)(ScenarioCanvas.musicPlayer).getControl("VolumeControl");
                        if(vc!=null) {
                            vc.setLevel(10*ScenarioCanvas.musicVolume);
                        }
                    } catch (MediaException e2) {
                    }
                }
                break;
            }
            case 11: { // остановка музыки
                try {
                    // Stop errors are swallowed, so this action never reports a failure.
                    ScenarioCanvas.musicPlayer.stop();
                } catch (Exception e) {
                }
                break;
            }
            case 13: { // колебание смещения
                while(!ScenarioCanvas.stopFlicker) {
                    // The time modulo the period, times four amplitudes over the period, gives x
                    // from 0 up to just below 4A. With amplitude 10 and period 1000, phases 250,
                    // 500 and 750 give 10, 20 and 30. The product stays long, since
                    // currentTimeMillis is long, until the cast.
                    int x = (int) (System.currentTimeMillis() % ScenarioCanvas.getPeriod()
                        * (ScenarioCanvas.getAmplitude() << 1 << 1) / ScenarioCanvas.getPeriod());
                    // Folding values above 2A back down makes x a triangle wave rising from 0 to
                    // 2A and falling again; in the example, 30 becomes 10.
                    if (x > ScenarioCanvas.getAmplitude() << 1) {   //ampl*2 = ampl<<1
                        x = (ScenarioCanvas.getAmplitude() << 1 << 1) - x;   //(ampl*4 - x)
                    }
                    System.out.println(" "+x+" "+owner.getDragAmount());
                    // Subtracting the amplitude centres the drag on zero, from -A to A; in the
                    // example, phases 250, 500 and 750 give 0, 10 and 0.
                    owner.setDragAmount(x - ScenarioCanvas.getAmplitude());
                    owner.repaint();
                    // The loop never sleeps; yield only lets other threads run, so the offset is
                    // recomputed as often as this thread is scheduled.
                    Thread.yield();
                }
                ScenarioCanvas.stopFlicker=false;
                break;
            }
            case 99: { // выход из игры
                // Fades out, clears the screen state, then calls destroyApp, which saves settings
                // and ends the MIDlet.
                fadeDown();
                sleep(200);
                ScenarioCanvas.setScreenState(-1);
                Main.currentMidlet.destroyApp(false);
                break;
            }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Плавное увеличение прогресса до целевого значения.
     */
    private void fadeUp() throws InterruptedException {
        // Exits only when the panel reaches panelOpenHeight; each step is at least getMinStep(),
        // e.g. height 100 with divisor 10 gives 10.
        while(owner.getPanelTargetHeight()<owner.panelOpenHeight) {
            int step=Math.max(
                owner.panelOpenHeight/ScenarioCanvas.getDivisor(),ScenarioCanvas.getMinStep()
            );
            owner.addPanelTargetHeight(step);
            // Clamping lands exactly on panelOpenHeight, e.g. 95 plus a step of 10 becomes 100
            // rather than 105, which also ends the loop.
            owner.setPanelTargetHeight(Math.min(
                    owner.getPanelTargetHeight(),owner.panelOpenHeight
            ));
            owner.repaint();
            Thread.sleep(ScenarioCanvas.getFrameDelay());
        }
    }

    /**
     * Плавное уменьшение прогресса до нуля.
     */
    private void fadeDown() throws InterruptedException {
        // A negative open height is replaced by the current height.
        if(owner.panelOpenHeight<0) {
            owner.panelOpenHeight = owner.getPanelTargetHeight();
        }
        while(owner.getPanelTargetHeight()>0) {
            // The step comes from panelStartHeight, so it stays the same every frame, e.g. 60/6
            // = 10.
            int fadeStep=owner.panelStartHeight/ScenarioCanvas.getStepDivisor();
            owner.subtractPanelTargetHeight(fadeStep);
            // Clamping at 0 lets the last partial step finish the fade, e.g. 15 minus 10 gives 5,
            // and 5 minus 10 stops at 0.
            owner.setPanelTargetHeight(Math.max(owner.getPanelTargetHeight(),0));
            owner.repaint();
            Thread.sleep(ScenarioCanvas.getFrameDelay());
        }
    }
}
