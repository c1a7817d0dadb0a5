package core.shared;

// Options of the server side rasterizer, read from the client's "rastOptions".
public class RasterizerOptions
{
    public boolean renderAnnots = false;

    public RasterizerOptions() {}
}
