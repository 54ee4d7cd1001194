package e.a.a.c.session;

import java.util.UUID;

/**
 * Resultado de una peticion al servidor: uuid de la peticion, comando (description), cuerpo de la
 * respuesta (label) y clave de cache (nickname). Una peticion fallida deja label vacio.
 */
public class SessionInfo {

    public UUID sessionUuid;
    public String description;
    public String label = "";
    public String nickname;
}
