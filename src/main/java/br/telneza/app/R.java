package br.telneza.app;

public final class R {
    private R() {}

    public static final class color {
        public static int papel = 0x7f020006;
        public static int quadro = 0x7f020007;
        private color() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_frente = 0x7f080001;
        public static int ic_launcher_round = 0x7f080002;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f090001;
        private string() {}
    }

    public static final class style {
        public static int Tema = 0x7f0a0000;
        private style() {}
    }

    public static final class xml {
        public static int caminhos_fotos = 0x7f0c0000;
        private xml() {}
    }
}
