package rm.com.audiowave;

public final class R {
  private R() {}

  public static final class attr {
    public static final int animateExpansion = 0x7f040041;

    public static final int chunkHeight = 0x7f04012e;

    public static final int chunkRadius = 0x7f04012f;

    public static final int chunkSpacing = 0x7f040130;

    public static final int chunkWidth = 0x7f040131;

    public static final int minChunkHeight = 0x7f040413;

    public static final int progress = 0x7f0404b2;

    public static final int waveColor = 0x7f040649;

    private attr() {}
  }
  public static final class styleable {
    public static final int[] AudioWaveView = {
      0x7f040041, 0x7f04012e, 0x7f04012f, 0x7f040130,
      0x7f040131, 0x7f040413, 0x7f0404b2, 0x7f040649
    };
    public static final int AudioWaveView_animateExpansion = 0;
    public static final int AudioWaveView_chunkHeight = 1;
    public static final int AudioWaveView_chunkRadius = 2;
    public static final int AudioWaveView_chunkSpacing = 3;
    public static final int AudioWaveView_chunkWidth = 4;
    public static final int AudioWaveView_minChunkHeight = 5;
    public static final int AudioWaveView_progress = 6;
    public static final int AudioWaveView_waveColor = 7;

    private styleable() {}
  }
}
