// Service layer of the whole-zip sample applet.
__framework.register("pages/index/index", { data: { text: "Hello" } });
