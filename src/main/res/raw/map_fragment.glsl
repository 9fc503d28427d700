precision mediump float;
uniform sampler2D uTexture;
varying vec2 vCoordinate;
varying vec4 vColor;

void main() {
    // Outlines set a colour; textured draws see the default (0, 0, 0, 1).
    if (vColor.r + vColor.g + vColor.b > 0.0) {
        gl_FragColor = vColor;
    } else {
        gl_FragColor = texture2D(uTexture, vCoordinate);
    }
}
