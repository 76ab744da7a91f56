// Sample framework script of the stand-in store server.
var __framework = { version: "1.0.0", pages: {}, register: function (path, page) { this.pages[path] = page; } };
