/*
 * Holds the shared shader programs and texture handles as static fields, filled in by two loader
 * methods. loadFont installs the global default string properties with a loaded font and adds
 * named colors to its style. loadTextures picks the GUI image by screen width, loads the terrain
 * and icon images, and registers every program with the graphics translator. LandscapeBasicGUI
 * reads both the GUI texture and the default font texture in its constructor, so both methods must
 * run before such a GUI is built.
 */
package de.welmetec.tub.landscapar.graphics;

import de.welmetec.tub.landscapar.graphics.landscape.programs.LandscapeShadowProgram;
import de.welmetec.tub.landscapar.graphics.landscape.programs.TerrainCelProgram;
import de.welmetec.tub.landscapar.graphics.landscape.programs.TerrainIceProgram;
import de.welmetec.tub.landscapar.graphics.landscape.programs.TerrainProgram;
import de.welmetec.tub.landscapar.graphics.landscape.programs.TerrainWaterCelProgram;
import de.welmetec.tub.landscapar.graphics.landscape.programs.TerrainWaterProgram;
import de.welmetec.tub.landscapar.graphics.landscape.programs.WeatherProgram;

import yang.graphics.defaults.Default2DGraphics;
import yang.graphics.defaults.programs.LightProgram;
import yang.graphics.defaults.programs.MaskProgram;
import yang.graphics.font.DrawableString;
import yang.graphics.font.StringProperties;
import yang.graphics.font.StringStyle;
import yang.graphics.model.FloatColor;
import yang.graphics.textures.TextureProperties;
import yang.graphics.textures.enums.TextureFilter;
import yang.graphics.translator.AbstractGFXLoader;
import yang.graphics.translator.GraphicsTranslator;
import yang.graphics.translator.Texture;

public class StandardTextures {

    /**
     * The program objects are created when the class loads, but the translator only knows about
     * them once loadTextures has registered them.
     */
    public static LightProgram LIGHT_PROGRAM = new LightProgram();
    public static TerrainProgram TERRAIN_PROGRAM = new TerrainProgram();
    public static TerrainIceProgram TERRAIN_ICE_PROGRAM = new TerrainIceProgram();
    public static TerrainCelProgram TERRAIN_CEL_PROGRAM = new TerrainCelProgram();
    public static TerrainWaterProgram WATER_PROGRAM = new TerrainWaterProgram();
    public static TerrainWaterCelProgram WATER_CEL_PROGRAM = new TerrainWaterCelProgram();
    public static LandscapeShadowProgram SHADOW_PROGRAM = new LandscapeShadowProgram();
    public static WeatherProgram WEATHER_PROGRAM = new WeatherProgram();
    public static MaskProgram MASK_PROGRAM = new MaskProgram();

    /**
     * These texture fields stay null until loadTextures assigns them, so reading them earlier
     * gives null.
     */
    public static Texture GRASS;
    public static Texture ICE;
    public static Texture SKY;
    public static Texture PEAK;
    public static Texture SAND;
    public static Texture WATER;
    public static Texture WATER_NORMAL;
    public static Texture ROCK;

    public static Texture GUI;
    public static Texture CUBE;
    public static Texture CIRCLE;

    /** Load Font */
    public static void loadFont(Default2DGraphics gg) {
        AbstractGFXLoader loader = gg.mTranslator.mGFXLoader;
        // Replaces the global default string properties, whose font texture LandscapeBasicGUI
        // binds to its third pass.
        DrawableString.DEFAULT_PROPERTIES = new StringProperties(gg, loader.loadFont("cena"));

        // prepare styles
        StringStyle ss = DrawableString.DEFAULT_PROPERTIES.mStyle;
        // Adds colors under fixed keys to the style shared through the default properties, so
        // every string using that style can look them up by key.
        ss.addColor("NAMES", new FloatColor(1, 0.9f, 0.3f));
        ss.addColor("HEADING", new FloatColor(1, 1, 1));
        ss.addColor("WARNING", new FloatColor(1, 0.9f, 0.2f));
    }

    public static void loadTextures(Default2DGraphics gg) {
        GraphicsTranslator translator = gg.mTranslator;
        AbstractGFXLoader loader = translator.mGFXLoader;
        // One properties object with linear mipmap filtering is shared by most of the images
        // loaded below.
        TextureProperties prop = new TextureProperties(TextureFilter.LINEAR_MIP_LINEAR);
        // A screen width of 640 or less selects the low-resolution GUI image, so 640 gets
        // gui_lowres and 800 gets gui.
        if (translator.mScreenWidth <= 640) {
            GUI = loader.getImage("gui_lowres", prop);
        } else {
            GUI = loader.getImage("gui", prop);
        }
        
        SAND = loader.getImage("sand", prop);
        GRASS = loader.getImage("grass", prop);
        ROCK = loader.getImage("grassrock", prop);
        // PEAK is the one image here loaded with nearest filtering instead of the shared mipmapped
        // properties.
        PEAK = loader.getImage("rock", new TextureProperties(TextureFilter.NEAREST));
        CIRCLE = loader.getImage("circle", prop);
        
        WATER_NORMAL = loader.getImage("water_normal", prop);

        // install programs
        translator.addProgram(LIGHT_PROGRAM);
        translator.addProgram(TERRAIN_PROGRAM);
        translator.addProgram(TERRAIN_ICE_PROGRAM);
        translator.addProgram(TERRAIN_CEL_PROGRAM);
        translator.addProgram(WATER_PROGRAM);
        translator.addProgram(WATER_CEL_PROGRAM);
        translator.addProgram(SHADOW_PROGRAM);
        translator.addProgram(WEATHER_PROGRAM);
        translator.addProgram(MASK_PROGRAM);

    }
}
