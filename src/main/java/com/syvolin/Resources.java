/*
 * Loads the game's textures, atlases, fonts and pixel dimensions, scaled to the device density,
 * and hands them out. load0 synchronously loads only the splash logo through its own AssetManager.
 * load then queues the other assets on a second manager, computes dimensions, generates FreeType
 * fonts and blocks until loading finishes. Getters fetch from the matching manager and record each
 * returned object in a disposal list. dispose releases both managers and then that list.
 */
package com.syvolin;

import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetDescriptor;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.TextureLoader;
import com.badlogic.gdx.assets.loaders.resolvers.InternalFileHandleResolver;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;
import com.badlogic.gdx.utils.Disposable;

import java.util.ArrayList;
import java.util.List;

public class Resources {

    /**
     * Inserted verbatim between folder and file name, so it must carry its own trailing separator;
     * a prefix such as "hdpi/" turns "img/" and "x.png" into "img/hdpi/x.png".
     */
    private String densityPrefix = "";
    /**
     * Pixels per layout unit; every dimension and font size is a multiple of it.
     */
    private int sizeUnit;

    /**
     * Filled only by load0; getIconSplashLogo0 reads from it, and dispose dereferences it without
     * a check.
     */
    private AssetManager manager0;
    private AssetDescriptor<Texture> iconSplashLogo;

    /**
     * Created by load; every getter except getIconSplashLogo0 reads from it.
     */
    private AssetManager manager;
    private AssetDescriptor<Texture> iconSinglePlayer;
    private AssetDescriptor<Texture> iconMenuSingleBackground;
    private AssetDescriptor<Texture> iconMultiPlayer;
    private AssetDescriptor<Texture> iconColorBlack;
    private AssetDescriptor<Texture> iconColorWhite;
    private AssetDescriptor<Texture> iconX;
    private AssetDescriptor<Texture> iconO;
    private AssetDescriptor<Texture> iconImgMultiPlayer;
    private AssetDescriptor<Texture> iconConnectPhone;
    private AssetDescriptor<Texture> iconMenuMultiBackground;
    private AssetDescriptor<Texture> iconRefreshDevices;
    private AssetDescriptor<Texture> iconNoDevice;
    private AssetDescriptor<Texture> iconMenuBlack;
    private AssetDescriptor<Texture> iconMenuWhite;
    private AssetDescriptor<Texture> circularProgress;
    private AssetDescriptor<Texture> circularProgressKnob;
    private AssetDescriptor<TextureAtlas> iconGameTableBackground;
    private AssetDescriptor<TextureAtlas> iconConnectBackground;

    /**
     * Collects the font generators, the fonts, and each texture or atlas handed out by a getter;
     * dispose walks it after both managers.
     */
    private List<Disposable> disposables = new ArrayList<>();

    private Fonts fonts = new Fonts();
    private Dimensions dimensions = new Dimensions();

    /**
     * Set in generateFonts, and generateFont dereferences them, so fonts can only be generated
     * after these exist.
     */
    private FreeTypeFontGenerator regularFontGenerator;
    private FreeTypeFontGenerator mediumFontGenerator;
    private FreeTypeFontGenerator boldFontGenerator;


    Resources(final String densityPrefix, final int sizeUnit) {
        this.densityPrefix = densityPrefix;
        this.sizeUnit = sizeUnit;
    }

    void load0() {
        // The false flag skips the default loaders, so the Texture loader is registered by hand on
        // the next line; this manager has no loader for other asset types.
        manager0 = new AssetManager(new InternalFileHandleResolver(), false);
        manager0.setLoader(Texture.class, new TextureLoader(manager0.getFileHandleResolver()));

        this.iconSplashLogo = loadAssetRaw(manager0, "img/", densityPrefix, "splash_logo.png");

        // Blocks until the logo is ready, so getIconSplashLogo0 works as soon as load0 returns.
        manager0.finishLoading();
    }

    void load() {
        manager = new AssetManager();

        // The logo is queued again on the main manager, so getIconSplashLogo does not depend on
        // manager0.
        this.iconSplashLogo = loadAsset("img/", "splash_logo.png");

        this.iconSinglePlayer = loadAsset("img/", "icn_main_single.png");
        this.iconMenuSingleBackground = loadAsset("img/", "btn_main_sngl.png");

        this.iconMultiPlayer = loadAsset("img/", "icn_main_multi.png");
        this.iconMenuMultiBackground = loadAsset("img/", "btn_main_multi.png");

        this.iconImgMultiPlayer = loadAsset("img/", "img_multiplayer.png");

        this.iconConnectPhone = loadAsset("img/", "icn_connect_phone.png");

        this.iconRefreshDevices = loadAsset("img/", "icn_connect_loading.png");

        this.iconNoDevice = loadAsset("img/", "icn_connect_phone.png");

        this.iconMenuBlack = loadAsset("img/", "icn_menu.png");
        this.iconMenuWhite = loadAsset("img/", "icn_menu_wht.png");

        this.iconColorBlack = loadAsset("img/", "icn_color_blk.png");
        this.iconColorWhite = loadAsset("img/", "icn_color_wht.png");

        this.circularProgress = loadAsset("img/", "circle_progress.png");
        this.circularProgressKnob = loadAsset("img/", "circle_progress_knob.png");

        this.iconX = loadAsset("img/", "x.png");
        this.iconO = loadAsset("img/", "o.png");

        this.iconGameTableBackground = loadAtlas("img/", "bg_field.txt");

        this.iconConnectBackground = loadAtlas("img/", "bg_connect.txt");

        // Must run before generateFonts, because font sizes use getScreenSizeRatio, which reads
        // these dimensions; while they are still zero the ratio would divide by zero.
        initializeDimensions();
        generateFonts(Gdx.files);

        // Fonts were built synchronously above; only the queued textures and atlases wait here,
        // and the getters work only after this returns.
        manager.finishLoading();
    }

    private void generateFonts(Files files) {
        regularFontGenerator = new FreeTypeFontGenerator(files.internal("fonts/Roboto-Regular.ttf"));
        boldFontGenerator = new FreeTypeFontGenerator(files.internal("fonts/Roboto-Bold.ttf"));
        mediumFontGenerator = new FreeTypeFontGenerator(files.internal("fonts/Roboto-Medium.ttf"));

        // Disposable
        disposable(regularFontGenerator);
        disposable(boldFontGenerator);
        disposable(mediumFontGenerator);

        fonts.regular14 = generateFont(14, Color.WHITE, "Regular");
        fonts.regular16 = generateFont(16, Color.WHITE, "Regular");
        fonts.regular20 = generateFont(20, Color.WHITE, "Regular");
        fonts.regular22 = generateFont(22, Color.WHITE, "Regular");
        fonts.regular24 = generateFont(24, Color.WHITE, "Regular");
        fonts.regular44 = generateFont(44, Color.WHITE, "Regular");

        fonts.medium18 = generateFont(18, Color.WHITE, "Medium");

        fonts.bold20 = generateFont(20, Color.WHITE, "Bold");
        fonts.bold22 = generateFont(22, Color.WHITE, "Bold");
        fonts.bold24 = generateFont(24, Color.WHITE, "Bold");
        fonts.bold30 = generateFont(30, Color.WHITE, "Bold");
    }

    private void initializeDimensions() {
        dimensions.dp2 = convertToPixels(2);
        dimensions.dp12 = convertToPixels(12);
        dimensions.dp28 = convertToPixels(28);
        dimensions.dp30 = convertToPixels(30);
        dimensions.dp38 = convertToPixels(38);
        dimensions.dp46 = convertToPixels(46);
        dimensions.dp92 = convertToPixels(92);
    }


    /**
     * The float cast applies to the numerator, so the division is done in floating point. Example
     * with sizeUnit 3 and width 1200: dp38 = 114, dp2 = 6, dp92 = 276, giving (1200 - 228 - 24) /
     * 828 ≈ 1.145.
     */
    public float getScreenSizeRatio() {
        return (float) (Gdx.graphics.getWidth() - dimensions.dp38 * 2 - dimensions.dp2 * 4) / (dimensions.dp92 * 3);
    }

    private AssetDescriptor<Texture> loadAsset(String folder, String file) {
        return loadAssetRaw(folder, densityPrefix, file);
    }

    private AssetDescriptor<Texture> loadAssetRaw(String folder, String density, String file) {
        return loadAssetRaw(this.manager, folder, density, file);
    }

    private AssetDescriptor<Texture> loadAssetRaw(AssetManager manager, String folder, String density, String file) {
        // The descriptor is returned unloaded; a getter fetches the texture later, once the
        // manager has finished.
        AssetDescriptor<Texture> d = new AssetDescriptor<Texture>(folder + density + file, Texture.class);
        manager.load(d);
        return d;
    }

    private AssetDescriptor<TextureAtlas> loadAtlas(String folder, String file) {
        return loadAtlas(folder, densityPrefix, file);
    }

    private AssetDescriptor<TextureAtlas> loadAtlas(String folder, String density, String file) {
        AssetDescriptor<TextureAtlas> d = new AssetDescriptor<TextureAtlas>(folder + density + file, TextureAtlas.class);
        manager.load(d);
        return d;
    }

    /**
     * Both managers are dereferenced without checks, so this expects load0 and load to have run.
     */
    void dispose() {
        manager0.dispose();
        manager.dispose();
        for(Disposable disposable : disposables) {
            disposable.dispose();
        }
    }

    private void disposable(Disposable disposable) {
        disposables.add(disposable);
    }

    /**
     * Every call appends the returned texture to the disposal list, so dispose visits it once per
     * call.
     */
    private Texture getTexture0(AssetDescriptor<? extends Texture> descriptor) {
        Texture texture = manager0.get(descriptor);
        disposable(texture);
        return texture;
    }

    /**
     * Works like getTexture0 but reads from the main manager, so the descriptor must have been
     * queued by load.
     */
    private Texture getTexture(AssetDescriptor<? extends Texture> descriptor) {
        Texture texture = manager.get(descriptor);
        disposable(texture);
        return texture;
    }

    private TextureAtlas getTextureAtlas(AssetDescriptor<? extends TextureAtlas> descriptor) {
        TextureAtlas atlas = manager.get(descriptor);
        disposable(atlas);
        return atlas;
    }

    /**
     * Example: with sizeUnit 3, convertToPixels(12) returns 36.
     */
    public int convertToPixels(final int units) {
        return sizeUnit * units;
    }


    private BitmapFont generateFont(final int sizeDp, final Color color, final String type) {
        final FreeTypeFontGenerator.FreeTypeFontParameter parameter = new FreeTypeFontGenerator.FreeTypeFontParameter();
        // The pixel size is scaled by the screen ratio and truncated; 14 units at sizeUnit 3 and a
        // ratio of 1.145 give 42 * 1.145 ≈ 48.09, so 48.
        parameter.size = (int) (convertToPixels(sizeDp) * getScreenSizeRatio());
        parameter.color = color;

        BitmapFont font;
        // Any type other than "Bold" or "Medium" falls back to the regular generator.
        if ("Bold".equals(type)) {
            font = boldFontGenerator.generateFont(parameter);
        } else if ("Medium".equals(type)) {
            font = mediumFontGenerator.generateFont(parameter);
        } else {
            font = regularFontGenerator.generateFont(parameter);
        }
        // The font owns its glyph texture, so it is disposed with the rest.
        disposable(font);
        return font;
    }


    // Basic resources
    public Texture getIconSplashLogo0() {
        // Reads from manager0, so it needs load0, not load, to have run.
        return getTexture0(iconSplashLogo);
    }

    /**
     * Reads the copy of the logo that load queued on the main manager.
     */
    public Texture getIconSplashLogo() {
        return getTexture(iconSplashLogo);
    }

    public Texture getIconSinglePlayer() {
        return getTexture(iconSinglePlayer);
    }

    public Texture getIconMultiPlayer() {
        return getTexture(iconMultiPlayer);
    }

    public Texture getIconImgMultiPlayer() {
        return getTexture(iconImgMultiPlayer);
    }

    public Texture getIconMenuBlack() {
        return getTexture(iconMenuBlack);
    }

    public Texture getIconMenuWhite() {
        return getTexture(iconMenuWhite);
    }

    public Texture getIconConnectPhone() {
        return getTexture(iconConnectPhone);
    }

    public Texture getIconRefreshDevices() {
        return getTexture(iconRefreshDevices);
    }

    public Texture getIconNoDevice() {
        return getTexture(iconNoDevice);
    }

    public Texture getIconColorBlack() {
        return getTexture(iconColorBlack);
    }

    public Texture getIconColorWhite() {
        return getTexture(iconColorWhite);
    }

    public Texture getIconX() {
        return getTexture(iconX);
    }

    public Texture getIconO() {
        return getTexture(iconO);
    }

    public Texture getIconMenuSingleBackground() {
        return getTexture(iconMenuSingleBackground);
    }

    public Texture getIconMenuMultiBackground() {
        return getTexture(iconMenuMultiBackground);
    }

    public TextureAtlas getIconGameTableBackground() {
        return getTextureAtlas(iconGameTableBackground);
    }

    public TextureAtlas getIconConnectBackground() {
        return getTextureAtlas(iconConnectBackground);
    }

    public Texture getCircularProgress() {
        return getTexture(circularProgress);
    }

    public Texture getCircularProgressKnob() {
        return getTexture(circularProgressKnob);
    }



    /**
     * Its fields stay null until load has generated the fonts.
     */
    public Fonts getFonts() {
        return fonts;
    }

    public Dimensions getDimensions() {
        return dimensions;
    }


    /**
     * Pixel sizes named by their unit count; each stays zero until load runs initializeDimensions.
     */
    public static class Dimensions {
        public int dp12;
        public int dp2;
        public int dp28;
        public int dp30;
        public int dp38;
        public int dp46;
        public int dp92;
    }

    public static class Fonts {
        public BitmapFont bold20;
        public BitmapFont bold22;
        public BitmapFont bold24;
        public BitmapFont bold30;

        public BitmapFont regular14;
        public BitmapFont regular16;
        public BitmapFont regular20;
        public BitmapFont regular22;
        public BitmapFont regular24;
        public BitmapFont regular44;

        public BitmapFont medium18;
    }
}
