package unnamed;

import com.evvivo.tools.services.PlatformService;

/**
 * Platform service of the render surface.
 */
public interface ZoomService extends PlatformService {
	void setRange(int min, int max);
	void setValue(float value);
	float getValue();
	void reset();
	void setMode(int mode);
}
