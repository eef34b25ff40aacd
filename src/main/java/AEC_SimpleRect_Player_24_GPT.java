import java.awt.Color;
import java.io.File;
import java.util.ArrayList;

import org.aec.facade.AECPlugin;
import org.aec.facade.Building;
import org.aec.facade.Side;

import processing.core.PApplet;
import processing.core.PFont;
import processing.data.StringList;
import processing.data.Table;
import processing.data.TableRow;

public class AEC_SimpleRect_Player_24_GPT extends PApplet {

  AEC aec;
  int[][] paintgrid;
  int x;
  int y;
  int _frame;
  int aniFrameInterval;
  int playbackIterator;
  boolean starting;
  ArrayList<frame> animation = new ArrayList<frame>();
  Table pixelTable;
  long triggerframetime;
  StringList filenames;
  int numberOfFiles = 0;
  
  public void setup() {

  // Set for every thread; any uncaught exception skips to the next file.
  Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
  public void uncaughtException(Thread t, Throwable e) {
    println("Uncaught exception in thread '" + t.getName() + "': " + e);
    e.printStackTrace();

    println("An error occurred. Moving to the next animation.");
    nextAnimation();
  }
});
    
    // Slow the frameRate
    frameRate(50);
    
    // load the font
    PFont myFont = loadFont("LucidaConsole-8.vlw");
    textFont(myFont);
    
    // init AEC
    aec = new AEC();
    aec.init();
    
    filenames = new StringList();
    
    File sketchFolder = new File(sketchPath());
    File animationFolder = new File(sketchFolder, "animations");
    
    println("Animations folder path: " + animationFolder.getAbsolutePath());
    
    if (!animationFolder.exists() || !animationFolder.isDirectory()) {
      println("Animations folder does not exist or could not be read.");
      try {
        if (animationFolder.mkdir()) {
          println("Animations folder created at: " + animationFolder.getAbsolutePath());
        } else {
          println("Failed to create animations folder.");
        }
      } catch (SecurityException se) {
        println("SecurityException: Unable to create animations folder due to insufficient permissions.");
        se.printStackTrace();
        // Handle the error as needed, possibly exiting the program or proceeding without animations
        filenames.clear(); // Ensure filenames is empty since no .csv can be found
      }
    } else {
      // If the folder exists and can be read, search for .csv files
      findCSVFiles(animationFolder);
    }
    
    filenames = removeDuplicates(filenames);
    // Play order is the alphabetical order of the absolute paths.
    filenames.sort();
    
    println("Total number of .csv files found: " + filenames.size());
    
    println("Files found:");
    for (String filename : filenames) {
      println(filename);
    }
    
    numberOfFiles = filenames.size();
    
    // With no files draw returns every frame without showing anything, so a restart is needed
    // after adding files.
    if (filenames.size() == 0) {
      println("No .csv files found in the animations folder.");
    } else {
      println("Found " + filenames.size() + " .csv files.");
    }
    
    // initialize
    starting = true;
    aniFrameInterval = 1000;
    triggerframetime = 0;
    playbackIterator = 0;
    _frame = 0;
  }
  
  public void findCSVFiles(File folder) {
    // listFiles returns null when the folder cannot be listed, which is handled below.
    File[] files = folder.listFiles();
    
    if (files != null) {
      for (File file : files) {
        if (file.isDirectory()) {
          // Subfolders are searched too, so nested .csv files are played as well.
          findCSVFiles(file); // Recursive search
        } else if (file.isFile() && file.getName().toLowerCase().endsWith(".csv")) {
          if (file.canRead()) {
            if (!file.isHidden() && !file.getName().equalsIgnoreCase("Thumbs.db")) {
              try {
                String filePath = file.getAbsolutePath();
                filenames.append(filePath);
                println("Added file: " + filePath);
              } catch (Exception e) {
                println("Error handling file: " + file.getAbsolutePath());
                e.printStackTrace();
              }
            }
          } else {
            println("Cannot read file: " + file.getAbsolutePath());
          }
        }
      }
    } else {
      println("Error reading folder: " + folder.getAbsolutePath());
    }
  }
  
  public StringList removeDuplicates(StringList list) {
    // Keeps the first occurrence of each path in its original order.
    StringList uniqueList = new StringList();
    for (String item : list) {
      if (!uniqueList.hasValue(item)) {
        uniqueList.append(item);
      } else {
        println("Duplicate file detected and removed: " + item);
      }
    }
    return uniqueList;
  }
      
  int playCount = 0; // Counts how many times the current animation has played
  int maxPlays = 3;
  
  public void draw() {
    background(0);

    try {
      // main two methods of AEC
      aec.beginDraw();
      noStroke();

      // Ensure there are animations to play
      if (filenames.size() == 0) {
        println("No animations to play.");
        return;
      }

      if (starting) {
        // Initialize dimensions and paint grid
        x = width / aec.getScaleX();
        y = height / aec.getScaleY();
        paintgrid = new int[x][y];

        for (int i = 0; i < x; i++) {
          for (int j = 0; j < y; j++) {
            // A fully transparent fill, so empty cells show the black background.
            paintgrid[i][j] = color(0, 0, 0, 0);
          }
        }
        starting = false;
      }

      // Here comes the stuff that has to be run each frame
      if (triggerframetime < millis()) {
        // This wait uses the interval in effect before the import below, so the first frame of a newly
        // loaded file is held for the previous file's interval (1000 ms on the very first file).
        triggerframetime = millis() + aniFrameInterval;

        if (animation.size() == 0) {
          // If no animation frames loaded, import from file
          if (filenames.size() > 0) {
            importFromFile();
          } else {
            println("No filenames available for import.");
            return;
          }
        }

        if (animation.size() == 0) {
          // Still no frames after import; importFromFile has already moved on to the next animation
          println("No frames in the current animation. Skipping to next animation.");
          return;
        }

        // Clear current frame
        resetFrame();

        print(".");

        // Check frame index bounds
        int lastFrameIndex = animation.size() - 1;
        if (_frame < 0 || _frame > lastFrameIndex) {
          println("Frame index out of bounds: " + _frame);
          _frame = 0;
          return;
        }

        frame f = animation.get(_frame);

        // Transfer frame data to paintgrid
        paintgrid = myClone(f._framepaintgrid);

        _frame++;

        // Check if animation has completed its frames
        if (_frame > lastFrameIndex) {
          _frame = 0; // Reset frame index
          playCount++;

          // Check if current animation has played 3 times
          if (playCount >= maxPlays) {
            playCount = 0;
            nextAnimation();
          }
        }
      }

      // Draw the paintgrid to the canvas
      for (int i = 0; i < x; i++) {
        for (int j = 0; j < y; j++) {
          fill(paintgrid[i][j]);
          rect(i, j, 1, 1);
        }
      }

    aec.endDraw();
    aec.drawSides();
    
     // Reset the transformation matrix to default to avoid scaling affecting text
     resetMatrix();
     
     // Set text color before drawing text
     fill(255); // White text for visibility
    
     // Set a fixed text size
     textSize(12); // Adjust as needed for your setup

     // Convert the integer to a string for display
     String fileInfo = "Total files: " + numberOfFiles;
    
     // Calculate text width to position it properly
     float txtWidth = textWidth(fileInfo);
     
     // Position the text near the bottom right corner
     float xPosition = max(width - txtWidth - 10, 0);
     float yPosition = max(height - 10, 0); // 10 pixels from the bottom
    
     // Draw the text at the calculated position
     text(fileInfo, xPosition, yPosition);

    } catch (Exception e) {
      println("Exception in draw(): " + e.getMessage());
      e.printStackTrace();
      // Move to the next animation to prevent the sketch from crashing
      nextAnimation();
    }

} // end draw()

  public void keyPressed() {
    aec.keyPressed(key);
  }

  public void nextAnimation() {
    playbackIterator++;
    // Wraps to the first file; with no files it stays at 0.
    if (playbackIterator >= filenames.size()) {
      playbackIterator = 0; // Reset to start
    }
    animation.clear();
    _frame = 0; // Reset frame index
    // With triggerframetime at the current time, the next draw call after the clock advances loads
    // the new file at once.
    triggerframetime = millis();
    printNewAnimation();
  }
  
  // Print the name of the new animation being played
  public void printNewAnimation() {
    if (playbackIterator >= 0 && playbackIterator < filenames.size()) {
      String animationName = filenames.get(playbackIterator);
      println("\nNow playing animation: " + animationName);
    } else {
      println("Playback iterator out of bounds.");
    }
  }
  
  public void importFromFile() {
    resetFrame();
    resetAnimation();
    
    if (playbackIterator >= 0 && playbackIterator < filenames.size()) {
      String filePath = filenames.get(playbackIterator);
      
      // Parse framerate from filename, e.g., "filename X.csv"
      int fileframerate = 25; // Default framerate
      try {
        String filename = new File(filePath).getName();
        int lastSpaceIndex = filename.lastIndexOf(' ');
        int dotIndex = filename.lastIndexOf('.');
        if (lastSpaceIndex != -1 && dotIndex > lastSpaceIndex) {
          // Takes the text between the last space and the last dot, e.g. "wave 30.csv" gives "30".
          // A non-numeric value throws here and falls back to 40 ms in the catch.
          String framerateString = filename.substring(lastSpaceIndex + 1, dotIndex);
          fileframerate = Integer.parseInt(framerateString);
          if (fileframerate <= 0) {
            println("Invalid framerate extracted (" + fileframerate + "). Using default 25 fps.");
            fileframerate = 25;
          }
        } else {
          println("No valid framerate found in filename. Using default 25 fps.");
          fileframerate = 25;
        }
        println("Extracted framerate: " + fileframerate);
        // Convert framerate to milliseconds per frame
        aniFrameInterval = (fileframerate > 0) ? round(1000.0f / fileframerate) : 40; // 40 ms default
      } catch (Exception e) {
        println("Error parsing framerate from filename. Using default 25 fps.");
        e.printStackTrace();
        fileframerate = 25;
        aniFrameInterval = 40;
      }
      
      File csvFile = new File(filePath);
      
      if (csvFile.exists()) {
        try {
          // Load the CSV as a Table
          pixelTable = loadTable(csvFile.getAbsolutePath(), "header,csv");
          
          if (pixelTable != null) {
            int frmcnt = -1;
            
            // Initialize a temporary grid in memory
            int[][] tmpgrid = new int[x][y];
            for (int i = 0; i < x; i++) {
              for (int j = 0; j < y; j++) {
                tmpgrid[i][j] = color(0, 0, 0, 0); // transparent
              }
            }
            
            int _f = -1;
            
            // Loop through each row in the table
            for (TableRow newPixelRow : pixelTable.rows()) {
              // Validate frame number
              int newF;
              try {
                newF = newPixelRow.getInt("f");
              } catch (Exception e) {
                println("Invalid frame number in CSV. Skipping row.");
                continue;
              }
              
              // Frames are split wherever the "f" value changes from one row to the next, so rows
              // of one frame must be contiguous; a value seen again later starts a new frame.
              // tmpgrid is not cleared between frames, so each frame keeps every pixel set by
              // earlier frames unless a row overwrites it.
              if (_f != newF) {
                // New frame detected
                if (_f != -1) {
                  // Add the previous frame to the animation
                  animation.add(new frame(frmcnt, myClone(tmpgrid)));
                }
                // Start a new frame
                frmcnt++;
                _f = newF;
              }
              
              // Retrieve pixel data
              int _x = newPixelRow.getInt("x");
              int _y = newPixelRow.getInt("y");
              int r = newPixelRow.getInt("r");
              int g = newPixelRow.getInt("g");
              int b = newPixelRow.getInt("b");
              int a = newPixelRow.getInt("a");
              int _c = color(r, g, b, a);
              
              // Validate coordinates
              if (_x >= 0 && _x < x && _y >= 0 && _y < y) {
                tmpgrid[_x][_y] = _c;
              } else {
                println("Warning: Pixel coordinates out of bounds (" + _x + ", " + _y + "). Skipping pixel.");
              }
            }
            
            // Add the last frame
            if (_f != -1) {
              animation.add(new frame(frmcnt, myClone(tmpgrid)));
            }
            
            // Check if animation has valid frames
            if (animation.size() == 0) {
              println("No valid frames found in the CSV file. Moving to next animation.");
              nextAnimation();
              return;
            }
            
            println("Imported " + animation.size() + " frames.");
            
          } else {
            println("Failed to load table from file. Moving to next animation.");
            nextAnimation();
          }
        } catch (Exception e) {
          println("Exception occurred while loading animation: " + e.getMessage());
          e.printStackTrace();
          nextAnimation();
        }
      } else {
        println("No .csv file found in the specified path. Moving to next animation.");
        nextAnimation();
      }
    } else {
      println("Playback iterator out of bounds. Moving to next animation.");
      nextAnimation();
    }
  }

  public void resetFrame() {
    if (paintgrid != null) {
      for (int i = 0; i < x; i++) {
        for (int j = 0; j < y; j++) {
          paintgrid[i][j] = color(0, 0, 0, 0); // transparent
        }
      }
    } else {
      println("paintgrid is null during resetFrame().");
    }
  }
  
  public void resetAnimation() {
    animation.clear();
  }
  
  public int[][] myClone(int[][] from) {
    // Copies only x by y cells; the source must be at least that large.
    int[][] returnArr = new int[x][y];
    for (int i = 0; i < x; i++) {
      for (int j = 0; j < y; j++) {
        returnArr[i][j] = from[i][j];
      }
    }
    return returnArr;
  }

  class AEC {
    // local variables
    AECPlugin plugin;
    HouseDrawer house;
      
    public AEC() {
      plugin = new AECPlugin();
      house = new HouseDrawer(plugin);
    }
    
    public void init() {
      plugin.setFrameWidth(width);
      plugin.init();
      loadConfig();
    }
    
    public void loadConfig() {
      plugin.loadConfig();
    }
    
    public void beginDraw() {
      // scale(x,y)
      scale(2 * plugin.scale, plugin.scale);
    }
    
    public void endDraw() {
      // reset scaling
      resetMatrix();
      // transfer framebuffer to plugin
      loadPixels();
      plugin.update(pixels);
    }
    
    public void drawSides() {
      house.draw();
    }
    
    public void keyPressed(int value) {
      // pass keypress to plugin
      plugin.keyPressed(value, keyCode);

      if (value == 'i') {
        house.toggleIds();
      }
    }
    
    public void setActiveColor(Color c) {
      plugin.setActiveColor(c);
    }

    public void setInActiveColor(Color c) {
      plugin.setInActiveColor(c);
    }
    
    public int getScaleX() {
      return 2 * plugin.scale;
    }
    
    public int getScaleY() {
      return plugin.scale;
    }
  }
  
  class HouseDrawer {
    AECPlugin plugin;
    int size = 10;
    PFont font;
    boolean showIds = false;
    
    public HouseDrawer(AECPlugin plugin) {
      this.plugin = plugin;
      font = loadFont("LucidaConsole-8.vlw");
    }
    
    public void toggleIds() {
      showIds = !showIds;
    }
    
    public void draw() {
      resetMatrix();
      
      // Draws an outline for every side the plugin defines, in that side's colour.
      for (int i=0; i < Building.SIDE.values().length; i++){
        Building.SIDE sideEnum = Building.SIDE.values()[i];
        Side side = plugin.getSide(sideEnum);

        stroke(side.getColor().getRed(), side.getColor().getGreen(), side.getColor().getBlue(), side.getColor().getAlpha());
        
        noFill();
        drawSide(side);
      }
    }
    
    public void drawSide(Side s) {
      int[][] adr = s.getWindowAddress();
      int pWidth = s.getPixelWidth();
      int pHeight = s.getPixelHeight();
      int fx, fy;

      // These loop variables hide the sketch fields x and y inside this method. adr is indexed
      // [row][column], and any value below 0 marks a cell with no window.
      for (int y=0; y<adr.length; y++) {
        for (int x=0; x<adr[y].length; x++) {
          if (adr[y][x] > -1) {
            // draw this element
            fx = (s.getX() + x * pWidth) * plugin.scale;
            fy = (s.getY() + y * pHeight) * plugin.scale;
            rect(fx, fy, pWidth * plugin.scale, pHeight * plugin.scale);
            // Ids are toggled by the 'i' key through AEC.keyPressed.
            if(showIds) {
              textFont(font, 8);
              fill(s.getColor().getRGB());
              text(adr[y][x] + "", fx + pWidth * plugin.scale / 4, fy + pHeight * plugin.scale * 0.9f);
              noFill();
            }
          }
        }
      }
    }
  }

  class frame {
    int _f;
    int[][] _framepaintgrid;
    public frame() {
    }
  
    public frame(int f, int[][] framepaintgrid) {
      // f holds the sequential frame index frmcnt, not the value from the CSV "f" column.
      _f = f;
      _framepaintgrid = framepaintgrid;
    }
  }

  // Set the window size
  public void settings() {
    // The window size fixes the grid size through getScaleX and getScaleY.
    size(1200, 450);
  }

  static public void main(String[] passedArgs) {
    // This name must match the class name for PApplet.main to start the sketch.
    String[] appletArgs = new String[] { "AEC_SimpleRect_Player_24_GPT" };
    if (passedArgs != null) {
      PApplet.main(concat(appletArgs, passedArgs));
    } else {
      PApplet.main(appletArgs);
    }
  }
}
