package ralrano.core.imgresizer.opers;

/** Which side of the requested box the resized image must match; the other side keeps the aspect ratio. */
public enum ResizeMode {
    FIT_TO_WIDTH,
    FIT_TO_HEIGHT
}
