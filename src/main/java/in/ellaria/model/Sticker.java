package in.ellaria.model;

/**
 * One sticker of a category, as the stickers list sends it. content is its name
 * ("_sticker_<name>"), which is also what a sticker message carries.
 */
public class Sticker {

    private String content;
    private int type;
    private float price;
    private int category;
    private String imageFormat;
    private int id;

    public Sticker(String content, int type, float price, int category, String imageFormat, int id)
    {
        this.content = content;
        this.type = type;
        this.price = price;
        this.category = category;
        this.imageFormat = imageFormat;
        this.id = id;
    }

    public String getContent() {
        return content;
    }
}
